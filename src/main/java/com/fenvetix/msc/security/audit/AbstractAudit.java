/*
 * Declares a one-method contract for writing a single AuditEvent to an audit sink.
 */
package com.fenvetix.msc.security.audit;

public interface AbstractAudit {

    public void writeAuditInfo(AuditEvent auditEvent);
}

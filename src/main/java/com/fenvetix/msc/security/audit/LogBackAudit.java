/*
 * Implements AbstractAudit with a writeAuditInfo that ignores its event and returns.
 */
package com.fenvetix.msc.security.audit;

public class LogBackAudit implements AbstractAudit {

    @Override
    public void writeAuditInfo(AuditEvent auditEvent) {

    }

}

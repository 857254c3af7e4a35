/*
 * Checked exception whose constructors forward an optional message and optional cause to
 * Exception, leaving stack traces and chaining to the standard class.
 */
package com.fenvetix.msc.exception;

public class MessageDeserializationException  extends Exception{

    private static final long serialVersionUID = -8754258248198605562L;


    public MessageDeserializationException(){
        super();
    }
    
    public MessageDeserializationException(String msg){
        super(msg);
    }
    
    public MessageDeserializationException(String msg,Throwable cause){
        super(msg,cause);
    }
    
    public MessageDeserializationException(Throwable cause){
        super(cause);
    }
}

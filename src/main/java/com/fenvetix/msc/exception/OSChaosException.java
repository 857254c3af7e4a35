/*
 * Checked exception carrying just a message and cause passed to Exception; the fixed
 * serialVersionUID pins the version of its serialized form.
 */
package com.fenvetix.msc.exception;

public class OSChaosException extends Exception{

    private static final long serialVersionUID = -366158409817385199L;
    

    public OSChaosException(){
        super();
    }
    
    public OSChaosException(String msg){
        super(msg);
    }
    
    public OSChaosException(String msg,Throwable cause){
        super(msg,cause);
    }
    
    public OSChaosException(Throwable cause){
        super(cause);
    }



}

/*
 * Defines a checked exception, created either without detail or with a message string.
 */
package com.sap.kpi;

public class KPIScriptException extends Exception {

    public KPIScriptException() {

    }

    public KPIScriptException(String msg) {
        super(msg);

    }
}

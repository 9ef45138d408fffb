/*
 * Process-wide logger that prefixes each message with the calling class and method and hands it to
 * android.util.Log under one shared tag. It offers verbose, debug, info, warning and error levels,
 * each optionally with a Throwable whose stack trace Log appends. Callers reach it through
 * getInstance, so a tag set by setAppTag applies to every later call from anywhere.
 */
package es.braretro.vec.empresas.util;

import android.util.Log;

public class DebugLogger {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static DebugLogger singleton = new DebugLogger();

    /**
     * Tag used until setAppTag replaces it.
     */
    private String appTag = "DEVELOPMENT";


    private DebugLogger(){
    }


    public static DebugLogger getInstance(){
        return singleton;
    }


    public void setAppTag(String appTag){
        this.appTag = appTag;
    }


    public void verbose(Class clazz, String method, String message){
        // For class a.B, method "run()" and message "x", the logged text is "a.B.run(): x".
        Log.v(appTag, clazz.getName() + "." + method + ": " + message);
    }


    public void verbose(Class clazz, String method, String message, Throwable thr){
        Log.v(appTag, clazz.getName() + "." + method + ": " + message, thr);
    }

    
    public void debug(Class clazz, String method, String message){
        Log.d(appTag, clazz.getName() + "." + method + ": " + message);
    }


    public void debug(Class clazz, String method, String message, Throwable thr){
        Log.d(appTag, clazz.getName() + "." + method + ": " + message, thr);
    }

    
    public void info(Class clazz, String method, String message){
        Log.i(appTag, clazz.getName() + "." + method + ": " + message);
    }

    
    public void info(Class clazz, String method, String message, Throwable thr){
        Log.i(appTag, clazz.getName() + "." + method + ": " + message, thr);
    }

    
    public void warning(Class clazz, String method, String message){
        Log.w(appTag, clazz.getName() + "." + method + ": " + message);
    }

    
    public void warning(Class clazz, String method, String message, Throwable thr){
        Log.w(appTag, clazz.getName() + "." + method + ": " + message, thr);
    }

    
    public void error(Class clazz, String method, String message){
        Log.e(appTag, clazz.getName() + "." + method + ": " + message);
    }

    
    public void error(Class clazz, String method, String message, Throwable thr){
        Log.e(appTag, clazz.getName() + "." + method + ": " + message, thr);
    }

}

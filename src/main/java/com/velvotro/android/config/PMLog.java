/*
 * Sends messages to the Android log and also keeps them in a shared in-memory buffer of HTML div
 * fragments, one per message, tagged with a style class for its level. saveDebugLog writes that
 * buffer, newest first, to a private file and then empties it. readInDebug loads a file's lines
 * back into the buffer, and readInFile reads any file path into a separate list of lines.
 */
package com.velvotro.android.config;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class PMLog {

    private static final boolean LOGGIN_ON = true;
    private static final boolean DEVICE_LOG_ON = true;

    /**
     * Shared by all threads through the static methods; Vector synchronizes each single add,
     * remove or get.
     */
    private static Vector<String> appendLog = new Vector<String>();
    private static Vector<String> snapShotLog = new Vector<String>();

    private static void appendLog(String pText, String pStyleClass) {
    	// The time is taken in whole seconds since the epoch and formatted by
    	// PMStringHelper.getDate before it is prefixed to the text.
    	final String ts = String.valueOf(System.currentTimeMillis()/1000);
        pText = PMStringHelper.getDate(ts,false) + " " + pText;
        // keep at most 1000 entries, dropping the oldest
        if (appendLog.size() < 1000) {
            appendLog.add("<div class=\"" + pStyleClass + "\">" + pText + "</div>\n");
        } else {
        	// Removing index 0 before adding keeps the size at 1000 once full. Lines loaded by
        	// readInDebug bypass this cap, so the buffer can start above it and then stays at that
        	// larger size.
        	appendLog.remove(0);
            appendLog.add("<div class=\"" + pStyleClass + "\">" + pText + "</div>\n");
        }
    }

    public static void appendSnapShot(String pFilename,Context pContext) {
    }

    public static Vector<String> getEventLog() {
        // Returns the live buffer, not a copy, so later logging and clearing are visible to the
        // caller.
        return appendLog;
    }

    public static void v(String pText) {
        if (LOGGIN_ON) {
            Log.v("PolarMobile THN: ", pText);
            appendLog(pText, "verbose");
        }
    }

    public static void d(String pText) {
        if (LOGGIN_ON) {
            Log.d("PolarMobile THN: ", pText);
            appendLog(pText, "directive");
        }
    }

    public static void w(String pText) {
        if (LOGGIN_ON) {
            Log.w("PolarMobile THN: ", pText);
            appendLog(pText, "warning");
        }
    }

    public static void i(String pText) {
        if (LOGGIN_ON) {
            Log.i("PolarMobile THN: ", pText);
            appendLog(pText, "information");
        }
    }

    public static void e(String pText) {
        if (LOGGIN_ON) {
            Log.e("PolarMobile THN: ", pText);
            appendLog(pText, "error");
        }
    }

    public static void e(String pText, Throwable pE) {
        if (LOGGIN_ON) {
            pText += " " + Log.getStackTraceString(pE);
            Log.e("PolarMobile THN: ", pText);
            appendLog(pText, "error");
        }
    }

    public static void saveDebugLog(Context pContext,String pFilename) {
        FileOutputStream mFos;
        boolean create =  false;
        try {
            // Any existing file is deleted first, so the write starts from an empty file rather
            // than extending the old one.
            new File(pContext.getFilesDir()+"/"+pFilename).delete();
            mFos = pContext.openFileOutput(pFilename,Context.MODE_PRIVATE);
        }catch (FileNotFoundException e1) {
        	try {
        		create = true;
        		mFos = pContext.openFileOutput(pFilename,Context.MODE_PRIVATE);
        	}catch(FileNotFoundException e2){
        		return;
        	}
        }
        BufferedOutputStream bos = new BufferedOutputStream(mFos);

        try {
        	if(!create) {
        		// The comma is written only when the first open succeeded.
        		bos.write(',');
        	}
            Vector v = PMLog.getEventLog();
            // Iterating from the last index writes the newest entry first.
            for(int i= v.size()-1;i>=0;i--) {
                bos.write(v.get(i).toString().getBytes());
            }
            // Clearing after writing means each entry is saved at most once; an error logged in
            // the catch below is added to the buffer again.
            appendLog.clear();
            bos.flush();
            bos.close();
        } catch (IOException e) {
            PMLog.e("Error writing to analytics file",e);
        }
    }

    public static void readInDebug(Context pContext,String pFilename) {
        try {
            FileInputStream mFisLog = pContext.openFileInput(pFilename);
            BufferedReader in = new BufferedReader(new InputStreamReader(mFisLog));
            String line;

            while((line = in.readLine()) != null)  {
                appendLog.add(line + "\n");
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    public static Vector readInFile(Context pContext,String pFilename) {
        try {
            Vector filedata = new Vector();
            // The name is opened as a plain file path, not inside the app's private files
            // directory; null is returned on any failure.
            FileInputStream mFisLog = new FileInputStream(pFilename);
            BufferedReader in = new BufferedReader(new InputStreamReader(mFisLog));
            String line;
            while((line = in.readLine()) != null)  {
                filedata.add(line + "\n");
            }
            in.close();
            return filedata;
        } catch (Exception ex) {
        	PMLog.e(ex.toString());
        }
        return null;
    }

}

/*
 * Lifecycle states of a download task. Each prints as a capitalised display word through toString,
 * not as the constant name.
 */
package com.albevio.dexter.android.walsworth.downloadmanager;

public enum DpsDownloadTaskStatus
{
   /**
    * DpsDownloadTask starts every task in UNKNOWN.
    */
   UNKNOWN("Unknown"), DOWNLOADING("Downloading"), PAUSED("Paused"), SUCCEEDED("Succeeded"), FAILED("Failed"), CANCELLED("Cancelled");

   private final String _text;

   // this is a private constructor
   private DpsDownloadTaskStatus(String string)
   {
      _text = string;
   }

   @Override
   public String toString()
   {
      return _text;
   }
}

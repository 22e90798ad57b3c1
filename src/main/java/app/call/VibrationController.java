/*
 * Plays a repeating vibration pattern on the device's default vibrator and keeps track of it so it
 * can be stopped. startVibration cancels any earlier vibrator, starts the new pattern and records
 * the vibrator and its start time. stopVibration cancels it and clears both fields. cancelStop
 * removes a pending stopTask from the main-thread handler and answers the stored vibrationResult
 * with 0. isInCall reads the audio mode; stopTask and vibrationResult are set outside this class.
 */
package app.call;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import app.vibration.VibrationEffects;

public final class VibrationController {
   public final Context context;
   public final Handler handler;
   public Vibrator vibrator;
   /**
    * Wall-clock start time of the running pattern in milliseconds, 0 while nothing is running.
    */
   public long startedAt;
   public StopVibrationTask stopTask;
   public b7.r_2 methodChannel;
   public ChannelResultHandler vibrationResult;

   public VibrationController(Context context) {
      this.context = context;
      this.handler = new Handler(Looper.getMainLooper());
   }

   public final boolean isInCall() {
      Object service = this.context.getSystemService("audio");
      // A missing or unexpected audio service counts as not in a call.
      AudioManager audioManager = service instanceof AudioManager ? (AudioManager)service : null;
      boolean inCall;
      if (audioManager != null) {
         int mode = audioManager.getMode();
         // MODE_IN_CALL, MODE_IN_COMMUNICATION or MODE_RINGTONE
         if (mode != 2 && mode != 3 && mode != 1) {
            inCall = false;
         } else {
            inCall = true;
         }
      } else {
         inCall = false;
      }

      return inCall;
   }

   /**
    * Returns the start time in milliseconds, or 0 when there is no usable vibrator or starting
    * throws, so a caller can treat 0 as not started.
    */
   public final long startVibration(long[] pattern) {
      long startedAt;
      try {
         started: {
            Vibrator device;
            // API 31 and later reach the default vibrator through VibratorManager; older versions
            // use the vibrator service directly.
            if (Build.VERSION.SDK_INT >= 31) {
               Object service = this.context.getSystemService("vibrator_manager");
               VibratorManager manager = service instanceof VibratorManager ? (VibratorManager)service : null;
               if (manager != null) {
                  device = manager.getDefaultVibrator();
               } else {
                  device = null;
               }
            } else {
               Object service = this.context.getSystemService("vibrator");
               device = service instanceof Vibrator ? (Vibrator)service : null;
            }

            if (device != null && device.hasVibrator()) {
               Vibrator previous = this.vibrator;
               if (previous != null) {
                  // The earlier pattern is cancelled first so that two repeating patterns never
                  // overlap.
                  previous.cancel();
               }

               startedAt = System.currentTimeMillis();
               int sdk = Build.VERSION.SDK_INT;
               if (sdk >= 26) {
                  device.vibrate(VibrationEffects.waveform(pattern));
               } else {
                  // Repeat index 0 makes the pattern loop from its first entry until cancel is
                  // called.
                  device.vibrate(pattern, 0);
               }

               this.vibrator = device;
               this.startedAt = startedAt;
               // Joins the pattern for the log, so {0, 500, 250} becomes "0,500,250".
               StringBuilder joined = new StringBuilder();
               int count = 0;
               for (long step : pattern) {
                  if (++count > 1) {
                     joined.append(",");
                  }
                  joined.append(String.valueOf(step));
               }
               StringBuilder message = new StringBuilder("start: buzzing ");
               message.append(joined.toString());
               message.append(" (repeat) at ");
               message.append(startedAt);
               Log.i("WarningVibration", message.toString());
               break started;
            }

            Log.w("WarningVibration", "start: no vibrator");
            startedAt = 0L;
         }
      } catch (Throwable e) {
         StringBuilder message = new StringBuilder("start failed: ");
         message.append(e);
         Log.w("WarningVibration", message.toString());
         startedAt = 0L;
      }

      return startedAt;
   }

   /**
    * Reports true when nothing was running or cancel succeeded, and false only when cancel throws;
    * the fields are cleared before cancelling, so the controller reads as stopped either way.
    */
   public final boolean stopVibration() {
      Vibrator current = this.vibrator;
      if (current == null) {
         return true;
      } else {
         this.vibrator = null;
         this.startedAt = 0L;

         boolean status;
         try {
            current.cancel();
            Log.i("WarningVibration", "stop");
            status = true;
         } catch (Throwable e) {
            StringBuilder message = new StringBuilder("stop failed: ");
            message.append(e);
            Log.w("WarningVibration", message.toString());
            status = false;
         }

         return status;
      }
   }

   public final void cancelStop() {
      StopVibrationTask task = this.stopTask;
      if (task != null) {
         this.handler.removeCallbacks(task);
      }

      // Both references are cleared after use, so a later call neither removes the same task again
      // nor answers the same result twice.
      this.stopTask = null;
      ChannelResultHandler result = this.vibrationResult;
      if (result != null) {
         result.success(0L);
      }

      this.vibrationResult = null;
   }
}

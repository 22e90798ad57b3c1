/*
 * Runs one of four no-argument startup jobs chosen by kind, each bound to the Context given at
 * construction. Kinds 0 and 1 resolve a data store file, pass it to DataStoreFolder.prepare and
 * return it. Kind 2 initializes GPUPixel and marks CallEngine ready. Any other kind warms up
 * ringtone playback and catches and logs its own failures.
 */
package app.tasks;

import app.call.CallEngine;
import app.call.CallEngineSupport;
import kotlin.Unit;
import app.evidence.DataStoreFiles;
import app.evidence.RingtoneSource;
import kotlin.jvm.functions.Function0;
import app.strings.StringConcat;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.pixpark.gpupixel.GPUPixel;

import java.io.File;

public final class StartupTask implements Function0 {
   public final int kind;
   public final Context context;

   public StartupTask(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0: {
            File file = DataStoreFiles.file(this.context, "firebaseSessions/sessionConfigsDataStore.data");
            DataStoreFolder.prepare(file);
            // The caller gets the same File object that was passed to prepare.
            return file;
         }
         case 1: {
            File file = DataStoreFiles.file(this.context, "firebaseSessions/sessionDataStore.data");
            DataStoreFolder.prepare(file);
            return file;
         }
         case 2: {
            Context context = this.context;
            // Both GPUPixel calls get the application context rather than this.context.
            GPUPixel.Init(context.getApplicationContext());
            GPUPixel.copyResource(context.getApplicationContext());
            // ready is set and loading cleared only after both GPUPixel calls return, so if either
            // one throws, both flags stay as they were.
            CallEngine.ready = true;
            CallEngine.loading = false;
            return Unit.INSTANCE;
         }
         default: {
            Context context = this.context;
            // Prepares a throwaway player so the first ring starts without delay.
            MediaPlayer player = null;
            try {
               Context applicationContext = context.getApplicationContext();
               CallEngineSupport.setUp(applicationContext);
               CallEngineSupport.configure(applicationContext);

               // The URI is resolved from the stored ringtone preference of the application
               // context.
               Uri uri = RingtoneSource.uri(applicationContext, RingtoneSource.preference(applicationContext));
               player = new MediaPlayer();

               player.setAudioAttributes(new AudioAttributes.Builder()
                       .setUsage(AudioAttributes.USAGE_MEDIA)
                       .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                       .build());

               player.setDataSource(applicationContext, uri);
               // prepare() is synchronous, so loading the source happens here on the calling
               // thread.
               player.prepare();

               try {
                  player.reset();
                  player.release();
               } catch (Throwable releaseFail) {
                  // Failing to release the warm-up player is harmless.
               }

               Log.i("IncomingCallRinger", "Prewarm complete");
            } catch (Throwable prewarmFail) {
               // A failure in setup, URI lookup or preparing is logged with its message, the player
               // is released, and the job still returns Unit.INSTANCE.
               StringConcat.log("prewarm() failed: ", prewarmFail.getMessage(), "IncomingCallRinger");
               if (player != null) player.release();
            }

            return Unit.INSTANCE;
         }
      }
   }
}

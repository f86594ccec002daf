/*
 * Static helpers around the Speech singleton: start speech recognition or text-to-speech only when
 * no instance exists, or stop, shut down and re-create the instance. Every call prints any
 * exception instead of throwing it.
 */
package net.gotev.speech;

import android.content.Context;

@SuppressWarnings("deprecation")
public class SpeechAndVoice  {

    public static void initIf(Context context) {
        try {
            // Initializes only when no instance exists, passing the package name as the second
            // argument.
            if (Speech.getInstance() == null)
            	Speech.init(context, context.getPackageName());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void initTTSIf(Context context) {
        try {
            if (Speech.getInstance() == null)
                Speech.initTts(context,context.getPackageName());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	public static void init(Context context){
		// Stops and shuts down any current instance before creating a new one; each call has its
		// own try, so a failure there does not block init.
		stop();
		shutdown();
		try {
			Speech.init(context,context.getPackageName());
		}catch(Exception e){e.printStackTrace();}
	}
	public static void stop(){
		try {
			Speech.getInstance().stopListening();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A separate try block, so text-to-speech still stops when stopping listening throws.
		try {
			Speech.getInstance().stopTextToSpeech();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void shutdown(){
		try {
			Speech.getInstance().shutdown();
		}catch(Exception e){e.printStackTrace();}
	}

}

/*
 * Runs a spoken, hands-free walk through the reminders shown by Activity_ReminderAlert. The walk
 * starts with an optional ringtone, then reads the current reminder aloud and listens for a voice
 * command. The heard text goes to SpeechSynthesis, and the parsed result either acts at once
 * (repeat, next, previous, exit) or is announced first. While an announcement plays, a short
 * window is open in which "stop" or "cancel" drops the command. When that window closes,
 * processCommandAfter applies it to the current item of a local copy of the reminders. Shared
 * flags (aborted, waitingForStop, started, stoped) and two CountDownTimers coordinate the
 * callbacks. Every run ends through stopWithSuccess or stopWithError, which report to OnEvents on
 * the UI thread.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selvavia.speech.synthesis.ModuleManager;
import com.selvavia.speech.synthesis.SpeechSynthesis;
import com.selvavia.speech.synthesis.SynthesisData;
import com.selvavia.speech.synthesis.SynthesisListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.module_messaging.Activity_ComposeMessages;
import main.java.com.selvavia._new_ui.module_reminders.Activity_ReminderAlert;
import main.java.com.selvavia._new_ui.module_voiceguide.Activity_VoiceGuide;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;
import main.java.com.selvavia._new_ui.static_fx.TestMode;

import net.gotev.speech.Speech;
import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.SpeechDelegate;
import net.gotev.speech.SpeechRecognitionException;
import net.gotev.speech.TextToSpeechCallback;
import net.gotev.speech.ui.SpeechProgressView;

@SuppressWarnings("SpellCheckingInspection")
public class ReminderVoiceHelper {

	/**
	 * Callbacks for the end of a voice session: onFinish comes from stopWithSuccess and onError
	 * from stopWithError. Both run on the UI thread after the activity's list has been synced
	 * back.
	 */
	public interface OnEvents{
		void onFinish();
		void onError(String error);
	}
	/**
	 * waitingForStop is true while an announced command can still be cancelled. aborted makes
	 * pending timers and callbacks return early. started is set by start(). stoped is set by
	 * stop() and by both stopWith methods, and resume() uses it to decide whether to restart from
	 * scratch.
	 */
	public boolean waitingForStop = false, aborted = false, started = false, stoped = false;
	/**
	 * While true, the recognizer delegate ignores partial results, results and errors. It is set
	 * before listening is stopped so that late recognizer callbacks cannot re-enter the flow, and
	 * nextListen clears it.
	 */
	public boolean avoidOnError = false;
	public OnEvents mOnEvents;
	/**
	 * Local copy merged from the activity's list in start(). mCurrentPosition indexes it, and each
	 * handled reminder is removed from it.
	 */
	public ArrayList<ContentValues> alReminders;
	public SpeechDelegate mSpeechDelegate;
	public TextToSpeechCallback mTextToSpeechCallback;
	public SpeechSynthesis mSpeechSynthesis;
	SynthesisData mSynthesisData;
	/**
	 * lastListenedTimeInMillis is refreshed whenever speech is heard or listening restarts, and
	 * the confirmation timer compares against it. milliSecondInFuture is that timer's length: 2500
	 * ms at first, then 1000 ms once it has been re-armed, and it stays at 1000 for later windows.
	 */
	public long lastListenedTimeInMillis = 0L, milliSecondInFuture = 2500;
	/**
	 * Confirmation-window timer. startTimer cancels the previous one before creating a new one, so
	 * at most one is pending.
	 */
	public CountDownTimer mAfterCommandCountDown = null;
	private final WeakReference<Activity_ReminderAlert> mReference;
	private final Settings mSettings;
	private MediaPlayer mMediaPlayer;
	private SpeechProgressView mSpeechProgressView;
	private TextView mTextSpeechStatus;
	/**
	 * mSorryCount counts consecutive re-prompts for the same reminder. nextSpeech raises it from 0
	 * through 4, and the call after that sees 4 > 3 and ends with "Timeout". A non-empty
	 * recognition result resets it.
	 */
	public int mCurrentPosition = 0, mSorryCount = 0;
	/**
	 * When true, getCurrentItemText adds the greeting, the total count and the full details. It
	 * turns false after the first reading, so later readings are short.
	 */
	public boolean addCountData = true;
	/**
	 * Tells nextSpeech whether to read the current reminder or to re-prompt. Moving to another
	 * reminder or saying repeat sets it back to false.
	 */
	public boolean reminderContentSpoken = false;
	/**
	 * Set when the device is offline or parsing throws. The next nextListen then ends the session
	 * with "Init Error" instead of listening.
	 */
	public boolean errorFound = false;
	/**
	 * One-second delay timer used before listening again and before moving to another reminder.
	 * Each new delay cancels the previous one.
	 */
	private CountDownTimer mCountDownTimerSpeech = null;
	/**
	 * Callback for announcements of commands that change a reminder. Starting the announcement
	 * opens the cancel window, and completing it or failing closes the window and applies the
	 * command.
	 */
	private TextToSpeechCallback textToSpeechCallback = new TextToSpeechCallback() {
		@Override
		public void onStart() {
		}

		// Opens the cancel window: it listens again after one second, stamps the time and arms the
		// confirmation timer.
		@Override
		public void customStart() {
			if (aborted)
				return;
			waitingForStop = true;
			nextListenDelayed();
			lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
			startTimer();
		}

		// Cancels both timers and sets avoidOnError before it stops the recognizer, so a trailing
		// error cannot re-prompt. Then it applies the pending command.
		@Override
		public void onCompleted() {
			if (aborted)
				return;
			try {
				mCountDownTimerSpeech.cancel();
			} catch (Exception ignored) {}
			try {
				mAfterCommandCountDown.cancel();
			} catch (Exception ignored) {}
			waitingForStop = false;
			avoidOnError = true;
			stopListening();
			processCommandAfter();
		}

		@Override
		public void onError() {
			onCompleted();
		}

		// Waits while the user is still speaking, then runs the pending command
		public void startTimer() {
			try {
				try {
					if (mAfterCommandCountDown != null)
						mAfterCommandCountDown.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Ticks every 500 ms only so that an abort can cancel the timer early. If the
				// timer cannot be built, the code falls through to onCompleted and the command is
				// applied at once.
				mAfterCommandCountDown = new CountDownTimer(milliSecondInFuture, 500) {
					@Override
					public void onTick(long millisUntilFinished) {
						if (aborted)
							cancel();
					}

					@Override
					public void onFinish() {
						// Example: a result heard 3000 ms before expiry means only about 3000 ms
						// have passed, so the timer re-arms for 1000 ms. After that the 4000 ms
						// gap is reached and the command is applied. Setting aborted first makes
						// the other pending callbacks stand down.
						if (!waitingForStop || DateUtils.getDateTime().getTime() - lastListenedTimeInMillis >= 4000) {
							if (aborted)
								return;
							avoidOnError = true;
							aborted = true;
							processCommandAfter();
						} else {
							milliSecondInFuture =1000 ;
							startTimer();
						}
					}
				};
				mAfterCommandCountDown.start();
				return;
			} catch (Exception e) {
				Log.e("callbackAfter", e.toString());
			}
			onCompleted();
		}
	};

	/**
	 * Holds the activity only weakly and reads settings from Activity_ReminderAlert.Db. It builds
	 * the prompt callback and the recognizer delegate that all later steps share.
	 */
	public ReminderVoiceHelper(Activity_ReminderAlert activity, SpeechProgressView speechProgressView, TextView textSpeechStatus, OnEvents callBack) {
		mReference = new WeakReference<>(activity);
		mSettings = new Settings(mReference.get(), Activity_ReminderAlert.Db);
		mMediaPlayer = new MediaPlayer();

		mSpeechProgressView = speechProgressView;
		mTextSpeechStatus = textSpeechStatus;
		alReminders = new ArrayList<>();
		mOnEvents = callBack;
		// Callback for prompts and questions. Its completion starts listening immediately, without
		// the cancel window.
		mTextToSpeechCallback = new TextToSpeechCallback() {
			@Override
			public void onStart() {
				lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
			}

			@Override
			public void customStart() {
			}

			@Override
			public void onCompleted() {
				nextListen();
			}

			@Override
			public void onError() {
				stopWithError("TextToSpeechCallback failed");
			}
		};

		// afterError suppresses a result delivered after an error until new speech or readiness is
		// reported.
		mSpeechDelegate = new SpeechDelegate() {
			boolean afterError = false;

			@Override
			public void onStartOfSpeech() {
				afterError = false;
			}

			@Override
			public void onSpeechRmsChanged(float value) {
			}

			@Override
			public void onSpeechPartialResults(List<String> results) {
				if (avoidOnError)
					return;
				StringBuilder str = new StringBuilder();
				for (String res : results) {
					str.append(res).append(" ");
				}

				setText(str.toString());
			}

			// The time is stamped before the avoidOnError check, so speech heard during the cancel
			// window still delays the confirmation timer.
			@Override
			public void onSpeechResult(String result) {
				lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
				if (avoidOnError)
					return;
				if (afterError)
					return;
				if (result != null && !result.isEmpty())
					mSorryCount = 0;
				stopListening();
				setText(result);
				nextProcess(result);
			}

			// Only "timeout" and "no match" are treated as retries. Any other recognizer error
			// ends the session with its message.
			@Override
			public void onError(int errorCode) {
				if (avoidOnError)
					return;
				afterError = true;
				stopListening();
				// During the cancel window, silence just resumes listening after a second.
				// Otherwise nextSpeech(false) re-prompts silently and counts the attempt, because
				// the reminder has already been read.
				if (errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
					if (waitingForStop) {
						waitingForStop = true;
						nextListenDelayed();
						lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
					} else
						nextSpeech(false);
				} else
					stopWithError(SpeechRecognitionException.getMessage(errorCode));
			}

			@Override
			public void onReadyForSpeech(Bundle params) {
				afterError = false;
				setText("Listening, please speak...");
			}
		};


		// Styles the five bars of the listening animation. The array length sets how many bars are
		// drawn.
		if (mSpeechProgressView != null) {
			int[] barMaxLengths = new int[]{20, 24, 18, 23, 16};
			mSpeechProgressView.setBarMaxHeightsInDp(barMaxLengths);
			mSpeechProgressView.setCircleRadiusInDp(2);
			mSpeechProgressView.setSpacingInDp(2);
			mSpeechProgressView.setIdleStateAmplitudeInDp(2);
			mSpeechProgressView.setRotationRadiusInDp(10);
		}

		SpeechAndVoice.initIf(mReference.get());
	}

	/**
	 * Initializes speech if needed and reports whether the device is online. It returns false if
	 * initialization throws.
	 */
	public boolean possible() {
		try {
			SpeechAndVoice.initIf(mReference.get());
			return isOnline();
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * True only when the REMINDER_VOICE_COMMAND setting (default true) is on and the record
	 * permission is granted. Any exception gives false.
	 */
	public boolean enabled() {
		try {
			return mSettings.getSettingBoolean("REMINDER_VOICE_COMMAND", true) && PermissionManager.hasSelfPermission(mReference.get(), PermissionManager.PERMISSION_RECORD);
		} catch (Exception e) {
			return false;
		}
	}

	public void start() {
		start(true);
	}

	/**
	 * Resets the flags, copies the activity's reminders, then plays the REMINDER_RINGTONE on the
	 * notification stream. Whether playback completes or fails, startWizard(true) runs next.
	 * Without the ringtone, startWizard(false) shows the reminder and listens without reading it.
	 * Any exception, such as a missing ringtone, ends through stopWithError.
	 */
	public void start(boolean playRingtone) {
		try {
			SpeechAndVoice.initIf(mReference.get());
			waitingForStop = false;
			stoped = false;
			aborted = false;
			started = true;
			setText("");
			alReminders.clear();
			CustomAdapter.merge(mReference.get().alReminders, alReminders);
			if (playRingtone) {
				Uri uri = mSettings.getRingtone("REMINDER_RINGTONE", AudioManager.STREAM_NOTIFICATION);
				try {
					mMediaPlayer.release();
				} catch (Exception ignored) {
				}
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(ActivityEx.appContext, uri);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				// The completion and error listeners both release the player and go on to the
				// wizard, so a broken ringtone does not block the voice flow.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						try {
							mMediaPlayer.release();
						} catch (Exception ignored) {
						}
						if (aborted)
							return;
						startWizard(true);
					}
				});
				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						try {
							mMediaPlayer.release();
						} catch (Exception ignored) {
						}
						if (aborted)
							return true;
						startWizard(true);
						return true;
					}
				});

				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						if (aborted)
							return;
						mp.seekTo(0);
						mp.start();
					}
				});

				// prepare() is synchronous, so onPrepared starts playback right after this call
				// returns.
				mMediaPlayer.prepare();
			} else
				startWizard(playRingtone);

		} catch (Exception e) {
			stopWithError(e.toString());
		}
	}

	/**
	 * Only a started session is marked aborted and stoped, has its player released and has its
	 * list synced back. Timers and any running synthesis are cancelled either way.
	 */
	public void stop() {
		try {
			waitingForStop = false;
			if (started) {
				aborted = true;
				stoped = true;
				try {
					mMediaPlayer.stop();
				} catch (Exception ignored) {
				}
				try {
					mMediaPlayer.release();
				} catch (Exception ignored) {
				}
				beforeStop();
				SpeechAndVoice.stop();
			}
			try {
				if (mCountDownTimerSpeech != null)
					mCountDownTimerSpeech.cancel();
			} catch (Exception ignored) {
			}
			try {
				if (mAfterCommandCountDown != null)
					mAfterCommandCountDown.cancel();
			} catch (Exception ignored) {
			}
			if (mSpeechSynthesis != null)
				mSpeechSynthesis.abort();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Clears aborted, restarts without the ringtone if the session has ended or never began, and
	 * otherwise cancels the pending work and listens again.
	 */
	public void resumeEx() {
		try {
			waitingForStop = false;
			aborted = false;
			SpeechAndVoice.stop();
			if (stoped || !started) {
				start(false);
				return;
			}
			try {
				if (mCountDownTimerSpeech != null)
					mCountDownTimerSpeech.cancel();
			} catch (Exception ignored) {
			}
			try {
				if (mAfterCommandCountDown != null)
					mAfterCommandCountDown.cancel();
			} catch (Exception ignored) {
			}
			try {
				if (mSpeechSynthesis != null)
					mSpeechSynthesis.abort();
			} catch (Exception ignored) {
			}

			listen();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as resumeEx, except that a fresh start plays the ringtone and aborted is left as it is.
	 * The delayed listen only proceeds while aborted is false.
	 */
	public void resume() {
		try {
			waitingForStop = false;
			SpeechAndVoice.stop();
			if (stoped || !started) {
				start(true);
				return;
			}
			try {
				if (mCountDownTimerSpeech != null)
					mCountDownTimerSpeech.cancel();
			} catch (Exception ignored) {
			}
			try {
				if (mAfterCommandCountDown != null)
					mAfterCommandCountDown.cancel();
			} catch (Exception ignored) {
			}
			try {
				if (mSpeechSynthesis != null)
					mSpeechSynthesis.abort();
			} catch (Exception ignored) {
			}
			listen();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Stops the recognizer and both timers, then listens again after one second.
	 */
	public void listen() {
		try {
			stopListening();
			try {
				mCountDownTimerSpeech.cancel();
			} catch (Exception ignored) {
			}
			try {
				mAfterCommandCountDown.cancel();
			} catch (Exception ignored) {
			}
			nextListenDelayed();
		} catch (Exception ignored) {
		}
	}

	/**
	 * During the cancel window the hint to say stop or cancel is shown above the heard text.
	 * Otherwise empty text shows "please wait". A missing progress view makes the whole update a
	 * silent no-op.
	 */
	private void setText(String text) {
		try {
			mSpeechProgressView.setVisibility(View.VISIBLE);
			if (mTextSpeechStatus != null) {
				if (waitingForStop)
					mTextSpeechStatus.setText(Html.fromHtml("Say <strong>stop, cancel</strong> to interrupt.<br>" + text));
				else
					mTextSpeechStatus.setText(text.isEmpty() ? "please wait" : text);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Resets the per-session counters to the first reminder. Flush mode makes each new utterance
	 * replace any speech still queued.
	 */
	private void startWizard(boolean play) {
		try {
			aborted = false;
			mSorryCount = 0;
			mCurrentPosition = 0;
			addCountData = true;
			reminderContentSpoken = false;
			errorFound = false;
			SpeechAndVoice.initIf(mReference.get());
			Preferences.setVoiceSpeedAndVolume(mSettings);
			Speech.getInstance().setTextToSpeechQueueMode(TextToSpeech.QUEUE_FLUSH);
			nextSpeech(true, play);
		} catch (Exception ignored) {
		}
	}

	/**
	 * step is +1 or -1 to step to a neighbour without wrapping, or 0 after the current reminder
	 * was removed. With 0 the same index now points at the following reminder and wraps to 0 past
	 * the end, e.g. removing index 2 of 3 leaves 2 items and moves to index 0.
	 */
	private void moveAndSpeak(int step) {
		try {
			stopListening();
			try {
				mCountDownTimerSpeech.cancel();
			} catch (Exception ignored) {
			}
			try {
				mAfterCommandCountDown.cancel();
			} catch (Exception ignored) {
			}

			// With no reminders left, step 0 confirms the update and finishes the activity whether
			// the speech succeeds or fails.
			if (alReminders.size() == 0) {
				if (step == 0) {
					Speech.getInstance().say("Reminder Updated. ", new TextToSpeechCallback() {
						@Override
						public void onStart() {
						}

						@Override
						public void customStart() {
						}

						@Override
						public void onCompleted() {
							mSorryCount = 0;
							stoped = false;
							aborted = false;
							waitingForStop = false;
							stopWithSuccess();
							try {
								mReference.get().alReminders.clear();
								mReference.get().finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError() {
							mSorryCount = 0;
							stoped = false;
							aborted = false;
							waitingForStop = false;
							stopWithSuccess();
							try {
								mReference.get().alReminders.clear();
								mReference.get().finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					mSorryCount = 0;
					stoped = false;
					aborted = false;
					waitingForStop = false;
					stopWithSuccess();
				}
				return;
			}

			// Example with step 1 at index 2 of 3: pos becomes 3, which is out of range, so "No
			// more reminders" is spoken and listening resumes at the same index.
			int pos = mCurrentPosition + step;
			if (step == 0) {
				if (pos < 0)
					pos = alReminders.size() - 1;
				else if (pos >= alReminders.size())
					pos = 0;
			}

			// Only step 0 announces "Reminder Updated." before moving. Both its success and its
			// error path move on, so a speech failure does not stall the walk.
			if (pos >= 0 && pos < alReminders.size())
				if (step == 0) {
					final int newPosition = pos;
					Speech.getInstance().say("Reminder Updated. ", new TextToSpeechCallback() {
						@Override
						public void onStart() {
						}

						@Override
						public void customStart() {
						}

						@Override
						public void onCompleted() {
							moveAndSpeakEx(newPosition, step);
						}

						@Override
						public void onError() {
							moveAndSpeakEx(newPosition, step);
						}
					});
				} else
					moveAndSpeakEx(pos, step);
			else {
				// Re-prompting here keeps the current position and reuses the prompt callback,
				// which listens right after it.
				mSorryCount = 0;
				stoped = false;
				aborted = false;
				waitingForStop = false;
				Speech.getInstance().say("Sorry, No more reminders, Please say again.", mTextToSpeechCallback);
			}

		} catch (Exception ignored) {
		}
	}

	/**
	 * Waits one second, then makes pos current and reads that reminder in the short form, because
	 * addCountData is already false.
	 */
	private void moveAndSpeakEx(int pos, int step) {
		try {
			if (mCountDownTimerSpeech != null)
				mCountDownTimerSpeech.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// pos is read only when the timer fires, so nothing changes mCurrentPosition until
			// then.
			mCountDownTimerSpeech = new CountDownTimer(1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					mSorryCount = 0;
					stoped = false;
					aborted = false;
					waitingForStop = false;
					mCurrentPosition = pos;
					mSorryCount = 0;
					reminderContentSpoken = false;
					errorFound = false;
					nextSpeech(true);
				}
			};
			mCountDownTimerSpeech.start();
		} catch (Exception ignored) {
		}
	}

	private void nextSpeech(boolean isShowTime) {
		nextSpeech(isShowTime, true);
	}

	/**
	 * When the reminder has not been read yet, the activity list is narrowed on the UI thread to
	 * just the current item. The reminder is then spoken, or, with speak false, only listened for
	 * after a second.
	 */
	private void nextSpeech(boolean isShowTime, boolean speak) {
		try {
			if (!reminderContentSpoken) {
				mSorryCount = 0;
				try {
					mReference.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (aborted)
									return;
								mReference.get().alReminders.clear();
								mReference.get().alReminders.add(alReminders.get(mCurrentPosition));
								mReference.get().raReminders.notifyDataSetChanged();
							} catch (Exception ignored) {
							}
						}
					});
				} catch (Exception ignored) {
				}

				setText("");
				if (speak) {
					Speech.getInstance().say(getCurrentItemText(), mTextToSpeechCallback);
				} else {
					nextListenDelayed();
				}

				addCountData = false;
				reminderContentSpoken = true;
			} else {
				setText("");
				// A spoken re-prompt needs both isShowTime and speak. Otherwise the retry is a
				// silent one-second pause before listening.
				if (mSorryCount > 3)
					stopWithError("Timeout");
				else {
					mSorryCount++;
					if (isShowTime && speak) {
						Speech.getInstance().say("Sorry, Please say again.", mTextToSpeechCallback);
					} else {
						try {
							if (mCountDownTimerSpeech != null)
								mCountDownTimerSpeech.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						}
						mCountDownTimerSpeech = new CountDownTimer(1000, 1000) {
							@Override
							public void onTick(long millisUntilFinished) {
							}

							@Override
							public void onFinish() {
								if (aborted)
									return;
								nextListen();
							}
						};
						mCountDownTimerSpeech.start();
					}
				}
			}
		} catch (Exception e) {
			stopWithError(e.toString());
		}
	}

	/**
	 * Delays listening by one second. If the timer cannot be created, nextSpeech(true) is used
	 * instead.
	 */
	private void nextListenDelayed() {
		try {
			if (mCountDownTimerSpeech != null)
				mCountDownTimerSpeech.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mCountDownTimerSpeech = new CountDownTimer(1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					if (aborted)
						return;
					nextListen();
				}
			};
			mCountDownTimerSpeech.start();
		} catch (Exception e) {
			e.printStackTrace();
			nextSpeech(true);
		}
	}

	/**
	 * Checks run in order: an active phone call ends the session, then an earlier error ends it,
	 * then being offline is reported. Being offline sets errorFound and speaks an apology through
	 * the prompt callback. That callback calls back here, and the second pass ends with "Init
	 * Error".
	 */
	private void nextListen() {
		stopListening();
		try {
			SpeechAndVoice.initIf(mReference.get());
			if (Receiver_CallsInOut.isCallActive(mReference.get())) {
				stopWithError("Call Active");
				return;
			}
			setText("");

			if (errorFound) {
				stopWithError("Init Error");
				return;
			}
			if (!isOnline()) {
				errorFound = true;
				Speech.getInstance().say("Sorry, No Internet connection, Please connect to internet and try again.", mTextToSpeechCallback);
				return;
			}

			try {
				stoped = false;
				aborted = false;
				avoidOnError = false;
				// Any speech still playing is stopped before the microphone opens. Recognition
				// then gives up after 60 seconds of inactivity.
				Speech.getInstance().stopTextToSpeech();
				Speech.getInstance().setStopListeningAfterInactivity(60 * 1000L);
				Speech.getInstance().setTransitionMinimumDelay(100);
				Speech.getInstance().startListening(mSpeechProgressView, mSpeechDelegate);
			} catch (Exception e) {
				stopWithError(e.toString());
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Stops and releases the ringtone player too. Calls on an already-released player throw and
	 * are ignored, so this method can be called at any time.
	 */
	private void stopListening() {
		try {
			mMediaPlayer.stop();
		} catch (Exception ignored) {
		}
		try {
			mMediaPlayer.release();
		} catch (Exception ignored) {
		}
		try {
			if (mSpeechProgressView != null)
				mSpeechProgressView.onResultOrOnError();
		} catch (Exception e) {
			e.printStackTrace();
		}

		SpeechAndVoice.stop();
	}

	/**
	 * Empty input re-prompts silently. Otherwise the text is parsed by SpeechSynthesis, whose
	 * listener drives the next step.
	 */
	private void nextProcess(final String text) {
		try {
			if (aborted)
				return;
			if (waitingForStop)
				lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
			if (text == null || text.isEmpty()) {
				nextSpeech(false);
				return;
			}
			lastListenedTimeInMillis = DateUtils.getDateTime().getTime();

			mSpeechSynthesis = new SpeechSynthesis(mReference.get()).setListener(new SynthesisListener() {
				@Override
				public void onStart() {
					try {
						if (mSpeechProgressView != null) {
							mSpeechProgressView.onResultOrOnError();
							mSpeechProgressView.postDelayed(new Runnable() {
								@Override
								public void run() {
									mSpeechProgressView.onEndOfSpeech();
								}
							}, 100);
						}
					} catch (Exception ignored) {
					}
				}

				@Override
				public void onProgress(int percentage) {
				}

				@Override
				public void onError() {
					stopWithError("Synthesis Error");
				}

				@Override
				public void onFinish(SynthesisData data) {
					try {
						if (aborted)
							return;
						avoidOnError = true;
						// During the cancel window the new phrase only decides whether to cancel
						// or confirm. Outside it, a copy of the parse becomes the pending command
						// in mSynthesisData.
						if (waitingForStop)
							processCommandWaiting(data);
						else {
							mSynthesisData = data.copy();
							if (mSynthesisData != null)
								processCommand();
							else
								nextSpeech(true);
						}
					} catch (Exception ignored) {
					}
				}
			});
			mSpeechSynthesis.start(text);
		} catch (Exception e) {
			errorFound = true;
			nextSpeech(true);
		}
	}

	/**
	 * Null data or a closed window simply resumes listening. mSynthesisData is not touched here,
	 * so it still holds the announced command.
	 */
	private void processCommandWaiting(SynthesisData data) {
		try {
			if (data == null || !waitingForStop) {
				lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
				nextListen();
				return;
			}

			// A stop command drops the pending command by clearing mSynthesisData and asks for a
			// new one.
			if (ModuleManager.isStopCommandEx(data.mSpecialCommand)) {
				try {
					mCountDownTimerSpeech.cancel();
				} catch (Exception ignored) {
				}
				try {
					mAfterCommandCountDown.cancel();
				} catch (Exception ignored) {
				}
				stopListening();
				mSynthesisData = null;
				waitingForStop = false;
				Speech.getInstance().say("OK. Please say again.", mTextToSpeechCallback);
				return;
			}

			// A continue command applies the pending command at once instead of waiting for the
			// timer.
			if (ModuleManager.isContinueCommandEx(data.mSpecialCommand)) {
				try {
					mCountDownTimerSpeech.cancel();
				} catch (Exception ignored) {
				}
				try {
					mAfterCommandCountDown.cancel();
				} catch (Exception ignored) {
				}
				avoidOnError = true;
				stopListening();
				processCommandAfter();
				return;
			}
			// Any other phrase is sent through the announcement callback's completion path, which
			// also applies the pending command immediately.
			waitingForStop = true;
			textToSpeechCallback.onCompleted();
			return;

		} catch (Exception ignored) {
			nextListen();
		}
	}

	/**
	 * Decides what to do with a freshly parsed command. Repeat, next, previous, exit, stop and
	 * options act immediately. Changes to a reminder are first announced through
	 * textToSpeechCallback and applied later by processCommandAfter.
	 */
	private void processCommand() {
		try {
			// Exit snoozes all reminders through the activity, empties the local list and closes
			// the activity.
			if (!waitingForStop && ModuleManager.isExitCommand(mSynthesisData.mSpecialCommand)) {
				mReference.get().userActed = true;
				beforeStop();
				mReference.get().snoozeReminders();
				alReminders.clear();
				stopWithSuccess();
				mReference.get().finish();
				waitingForStop = false;
				return;
			}
			if (!waitingForStop && ModuleManager.isStopCommandEx(mSynthesisData.mSpecialCommand)) {
				waitingForStop = false;
				Speech.getInstance().say("OK. Please say again.", mTextToSpeechCallback);
				return;
			}
			if (mSynthesisData.moduleFound()) {
				int moduleID = mSynthesisData.moduleID();
				// Call and message modules are handled as the matching special commands
				switch (moduleID) {
					case 50:
						mSynthesisData.mSpecialCommand = "{call}";
						break;
					case 60:
						mSynthesisData.mSpecialCommand = "{sms}";
						break;
				}
			}

			// Any special command counts as user action on the activity. The default branch
			// re-prompts.
			if (mSynthesisData.specialFound()) {
				mReference.get().userActed = true;
				switch (mSynthesisData.mSpecialCommand) {
					case "{repeat}":
					case "{sorry}":
					case "{pardon}":
						mSorryCount = 0;
						reminderContentSpoken = false;
						errorFound = false;
						nextSpeech(true);
						return;
					// Next and previous skip the cancel window: moveAndSpeak runs right after the
					// announcement is queued.
					case "{next}":
						Speech.getInstance().say("Next Reminder");
						moveAndSpeak(1);
						return;
					case "{previous}":
						Speech.getInstance().say("Previous Reminder");
						moveAndSpeak(-1);
						return;
					case "{snooze_all}":
						Speech.getInstance().say("Snoozing all Reminders", textToSpeechCallback);
						return;
					case "{snooze}":
						if (mSynthesisData.timeFound())
							Speech.getInstance().say("Snoozing Reminder till " + DateUtils.dateToStr(mSynthesisData.getTime()), textToSpeechCallback);
						else
							Speech.getInstance().say("Snoozing Reminder for " + mSettings.getSettingInt("SNOOZE_DURATION", 10) + " minutes", textToSpeechCallback);
						return;
					case "{reminder_mylog}":
						Speech.getInstance().say("Updating Reminder as Completed and Moving to My Logs", textToSpeechCallback);
						return;
					case "{reminder_toq}":
					case "{queue}":
						Speech.getInstance().say("Moving Reminder to Queue", textToSpeechCallback);
						return;
					case "{completed}":
					case "{complete}":
						Speech.getInstance().say("Updating Reminder as Completed", textToSpeechCallback);
						return;
					// A call with spoken text is handed to Activity_VoiceGuide as "call <text>"
					// with request code 999, after the session has ended. A call without text is
					// announced and later dials the reminder's contact.
					case "{call}":
						if (mSynthesisData.mProcessedText.isEmpty())
							Speech.getInstance().say("Starting a Call", textToSpeechCallback);
						else {
							stopWithSuccess();
							Intent intent = new Intent(mReference.get(), Activity_VoiceGuide.class);
							intent.putExtra(Intent.EXTRA_TEXT, "call " + mSynthesisData.mProcessedText);
							intent.putExtra("NO_CREATE", true);
							mReference.get().startActivityForResult(intent, 999);
						}
						return;
					case "{message}":
					case "{sms}":
						Speech.getInstance().say("Sending a Message", textToSpeechCallback);
						return;
					// Options opens Activity_VoiceGuide in options mode, stops this session and
					// restores the activity's voice button.
					case "{option}":
					case "{options}":
					case "{command}":
					case "{commands}":
					case "{voice command}":
					case "{voice commands}":
						Intent intent = new Intent(mReference.get(), Activity_VoiceGuide.class);
						intent.putExtra("OPTIONS", true);
						intent.putExtra("OPTION_ID", -4);
						intent.putExtra("NO_CREATE", true);
						mReference.get().startActivityForResult(intent, 999);
						stop();
						try {
							mReference.get().showHideVoiceButton(true);
							mReference.get().lvSpeechProgress.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						nextSpeech(true);
						break;
				}
				return;
			}

			// A recognized time with no special command is treated as a snooze until that time.
			if (mSynthesisData.timeFound()) {
				Speech.getInstance().say("Snoozing Reminder till " + DateUtils.dateToStr(mSynthesisData.getTime()), textToSpeechCallback);
				return;
			}

			nextSpeech(true);

		} catch (Exception ignored) {
			nextSpeech(true);
		}
	}

	/**
	 * Applies the command held in mSynthesisData to the current reminder once its cancel window
	 * has closed. ID and TYPE are read first. With an empty list this throws, and the catch
	 * re-prompts.
	 */
	private void processCommandAfter() {
		try {
			mReference.get().userActed = true;

			stopListening();
			try {
				mCountDownTimerSpeech.cancel();
			} catch (Exception ignored) {
			}
			try {
				mAfterCommandCountDown.cancel();
			} catch (Exception ignored) {
			}

			final int id = alReminders.get(mCurrentPosition).getAsInteger("ID");
			final String type = alReminders.get(mCurrentPosition).getAsString("TYPE");

			if (mSynthesisData.specialFound()) {
				switch (mSynthesisData.mSpecialCommand) {
					case "{next}":
						moveAndSpeak(1);
						return;
					case "{previous}":
						moveAndSpeak(-1);
						return;
					// Snoozing all empties the local list, so moveAndSpeak(0) takes its empty
					// path: it says "Reminder Updated." and finishes the activity.
					case "{snooze_all}": {
						beforeStop();
						mReference.get().snoozeReminders();
						NotificationAlert.resetMissedRemindersList(mReference.get(), true);
						alReminders.clear();
						moveAndSpeak(0);
						waitingForStop = false;
						return;
					}
					// The snooze passes the spoken time when one was found, otherwise the
					// SNOOZE_DURATION setting (default 10). The item is then removed, and
					// moveAndSpeak(0) moves to the reminder that slid into this index.
					case "{snooze}": {
						mReference.get().snoozeReminder(id, type, mSynthesisData.timeFound(), "M", mSettings.getSettingInt("SNOOZE_DURATION", 10), DateUtils.getDateTimeStr(mSynthesisData.getTime()), true);
						alReminders.remove(mCurrentPosition);
						NotificationAlert.removeMissedReminderIDFromList(mReference.get(), id);
						moveAndSpeak(0);
						break;
					}
					case "{reminder_mylog}":
						mReference.get().updateAReminder(id, type, true, null);
						alReminders.remove(mCurrentPosition);
						NotificationAlert.removeMissedReminderIDFromList(mReference.get(), id);
						moveAndSpeak(0);
						break;
					case "{reminder_toq}":
						mReference.get().moveReminderToQ(id, type);
						alReminders.remove(mCurrentPosition);
						NotificationAlert.removeMissedReminderIDFromList(mReference.get(), id);
						moveAndSpeak(0);
						break;
					case "{completed}":
					case "{complete}":
						mReference.get().updateAReminder(id, type, false, "");
						alReminders.remove(mCurrentPosition);
						NotificationAlert.removeMissedReminderIDFromList(mReference.get(), id);
						moveAndSpeak(0);
						break;
					// before() records the reminder ID and the formatted number in
					// CallFromReminder and returns false. after() clears that record when no call
					// was launched.
					case "{call}": {
						CommunicationUtils.CommunicationListener listener = new CommunicationUtils.CommunicationListener() {
							@Override
							public boolean before(int comType, String recipient) {
								String number = PhoneNumberCleaner.format(recipient);
								Receiver_CallsInOut.CallFromReminder.set(alReminders.get(mCurrentPosition).getAsInteger("ID"), number);
								return false;
							}

							@Override
							public void after(int comType, String recipient, boolean isLaunched) {
								if (!isLaunched)
									Receiver_CallsInOut.CallFromReminder.reset();
							}

						};

						// A true result ends the session successfully. Otherwise the user is asked
						// for another command with the window closed.
						if (Activity_ReminderAlert.callOrSMS(mReference.get(), id, -1,
								alReminders.get(mCurrentPosition).getAsString("CONTACT_URI"),
								alReminders.get(mCurrentPosition).getAsString("DESCRIPTION"),
								alReminders.get(mCurrentPosition).getAsString("MEMO")
								, true, null, listener, mReference.get().mCurrentSelectedReminderID))
							stopWithSuccess();
						else {
							waitingForStop = false;
							aborted = false;
							Speech.getInstance().say("No number to call, please say a command now.", mTextToSpeechCallback);
						}

						break;
					}
					case "{message}":
					// An empty spoken message falls back to the reminder's MEMO text.
					case "{sms}": {
						String message = mSynthesisData.mProcessedText;
						if ("".equals(message))
							message = alReminders.get(mCurrentPosition).getAsString("MEMO");

						if (mReference.get().sendMessageTo(mReference.get(), id,
								alReminders.get(mCurrentPosition).getAsInteger("MSG_TYPE"),
								alReminders.get(mCurrentPosition).getAsString("CONTACT_URI"), -1,
								alReminders.get(mCurrentPosition).getAsString("DESCRIPTION"),
								message, true, new Activity_ComposeMessages.AfterDialog() {
									@Override
									public void run(boolean sent) {
									}
								}))
							stopWithSuccess();
						else {
							waitingForStop = false;
							aborted = false;
							Speech.getInstance().say("No number to sms, please say a command now.", mTextToSpeechCallback);
						}

						break;
					}
					default:
						waitingForStop = false;
						aborted = false;
						nextSpeech(true);
						break;
				}
				return;
			} else if (mSynthesisData.timeFound()) {
				// Same snooze path as the explicit snooze command, used when only a time was
				// heard.
				mReference.get().snoozeReminder(id, type, mSynthesisData.timeFound(), "M", mSettings.getSettingInt("SNOOZE_DURATION", 10), DateUtils.getDateTimeStr(mSynthesisData.getTime()), true);
				alReminders.remove(mCurrentPosition);
				NotificationAlert.removeMissedReminderIDFromList(mReference.get(), id);
				moveAndSpeak(0);
				return;
			}
			waitingForStop = false;
			aborted = false;
			nextSpeech(true);

		} catch (Exception ignored) {
			waitingForStop = false;
			aborted = false;
			nextSpeech(true);
		}
	}

	/**
	 * Builds the text read for the current reminder, or "" when the position is out of range.
	 * Example of a first reading with CURSOR_COUNT 3 and CURSOR_INDEX 2: "<clock name>, You have 3
	 * Reminders.. \n2 out of 3\n", then the category, name, description and memo, and finally the
	 * beep prompt.
	 */
	private String getCurrentItemText() {
		int maxCount = 0, currentCount = 0;
		if (alReminders.size() != 0 && (mCurrentPosition >= 0 && mCurrentPosition < alReminders.size())) {
			maxCount = alReminders.get(mCurrentPosition).getAsInteger("CURSOR_COUNT");
			currentCount = alReminders.get(mCurrentPosition).getAsInteger("CURSOR_INDEX");
		} else
			return "";

		String text = "";
		// A single reminder gives "You have a Reminder" with no position part. Later readings
		// start with " Reminder ".
		if (addCountData)
			text += getClockName() + "You have " + (maxCount > 1 ? (String.valueOf(maxCount) + " Reminders.") : "a Reminder") + ". \n";
		else
			text += "" + " Reminder ";
		text += (maxCount > 1 ? (currentCount + " out of " + maxCount + "\n") : "");

		if (addCountData) {
			String category = alReminders.get(mCurrentPosition).getAsString("CATG");
			text += (TextUtils.isEmpty(category) ? "" : category + ". ");
			String name = alReminders.get(mCurrentPosition).getAsString("NAME");
			text += (TextUtils.isEmpty(name) ? "" : numberPreparedForSpeech(name) + ". ");
			String description = alReminders.get(mCurrentPosition).getAsString("DESCRIPTION");
			// The description is cut to 100 characters before its numbers are prepared, while the
			// memo is cut to 255 characters after its numbers are prepared.
			text += numberPreparedForSpeech(TextUtils.isEmpty(description) ? "" : (description.substring(0, description.length() <= 100 ? description.length() : 100))) + ".";
			String memo = alReminders.get(mCurrentPosition).getAsString("MEMO");
			memo = TextUtils.isEmpty(memo) ? "" : numberPreparedForSpeech(memo);
			text += memo.substring(0, memo.length() <= 255 ? memo.length() : 255) + ".";
		} else {
			String description = alReminders.get(mCurrentPosition).getAsString("DESCRIPTION");
			description = TextUtils.isEmpty(description) ? "" : numberPreparedForSpeech(description.substring(0, (description.length() <= 100 ? description.length() : 100)));
			// In the short form an empty description falls back to the category.
			if (TextUtils.isEmpty(description))
				description = alReminders.get(mCurrentPosition).getAsString("CATG");
			text += (TextUtils.isEmpty(description) ? "" : description + ". ");
		}
		text += "Please say a command after the beep. ";
		addCountData = false;
		return text;
	}

	/**
	 * Returns the CLOCK_NAME setting followed by ", ", or "" when that setting is empty or null.
	 */
	private String getClockName() {
		String clockName = mSettings.getSetting("CLOCK_NAME", "Johnny");
		if (clockName == null || clockName.equals(""))
			return "";
		return clockName + ", ";
	}

	/**
	 * Only for a started session: removes the REMINDER_IDS extra from the activity's intent,
	 * replaces the activity's list with the reminders still unhandled here and refreshes its
	 * adapter.
	 */
	private void beforeStop() {
		try {
			if (started) {
				mReference.get().getIntent().removeExtra("REMINDER_IDS");
				mReference.get().alReminders.clear();
				if (alReminders.size() > 0)
					for (int i = 0; i < alReminders.size(); i++)
						mReference.get().alReminders.add(alReminders.get(i));
				mReference.get().raReminders.notifyDataSetChanged();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Marks the session stopped now. The list sync and onFinish run later on the UI thread.
	 */
	private void stopWithSuccess() {
		try {
			stoped = true;
			mReference.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						beforeStop();
						if (mOnEvents != null)
							mOnEvents.onFinish();
					} catch (Exception ignored) {
					}
				}
			});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Same as stopWithSuccess, but reports the error text through onError.
	 */
	private void stopWithError(final String error) {
		try {
			stoped = true;
			mReference.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						beforeStop();
						if (mOnEvents != null)
							mOnEvents.onError(error);
					} catch (Exception ignored) {
					}
				}
			});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns false whenever TestMode does not allow access. Otherwise the active network must be
	 * both available and connected.
	 */
	private boolean isOnline() {
		try {
			if (!TestMode.isAllowed(mReference.get()))
				return false;
			ConnectivityManager connectivityManager = (ConnectivityManager) mReference.get().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
		} catch (Exception e) {
			// A failing connectivity check counts as online
			return true;
		}
	}

	/**
	 * Rewrites numbers found in the text so that they are read digit by digit. On any exception
	 * the text is returned unchanged.
	 */
	public static String numberPreparedForSpeech(String text) {

		try {
			ArrayList<ContentValues> numbers = CommunicationUtils.extractNumbers(text, 10);
			String result = text;

			if (numbers != null && numbers.size() > 0) {
				// Matches are walked from last to first, so replacing a later span does not shift
				// the start and end offsets of earlier ones.
				for (int i = numbers.size() - 1; i >= 0; i--) {
					String digits = numbers.get(i).getAsString("number");
					digits = digits.length() > 4 ? digits.substring(digits.length() - 4) : digits;

					// Keeps at most the last four digits and puts a space after each one. For
					// example, "1200" becomes "1 2 0 0 ", and that group replaces the whole number
					// between two newlines.
					digits = digits.replaceAll("(?=[0-9]+).", "$0 ");
					int number_start_index = numbers.get(i).getAsInteger("index");
					int number_end_index = numbers.get(i).getAsInteger("indexEnd");

					result = result.substring(0, number_start_index) + "\n" + digits + "\n" + result.substring(number_end_index);
				}
			}

			// The replacement covers every "0" in the result, not only the extracted numbers. For
			// example, "1 2 0 0 " is read as "1 2 zero zero ".
			text = result.replace("0", "zero");
		} catch (Exception ignored) {}
		return text;
	}
}

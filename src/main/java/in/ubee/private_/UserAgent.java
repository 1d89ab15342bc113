/*
 * Looks up the default WebView user-agent string once and caches it for the process. From API 17
 * the public WebSettings.getDefaultUserAgent is used. Older versions call a non-public WebSettings
 * constructor by reflection, and if that fails they post the creation of a real WebView through
 * TaskScheduler and block until it has read the string. The method is synchronized, so concurrent
 * callers wait for the first lookup.
 */
package in.ubee.private_;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;

public final class UserAgent {

	private static String userAgent;

	public static synchronized String getUserAgent(final Context context) {
		if (userAgent == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				userAgent = ModernUserAgent.getDefaultUserAgent(context);
			} else {
				try {
					Constructor<WebSettings> constructor = WebSettings.class
							.getDeclaredConstructor(Context.class, WebView.class);
					constructor.setAccessible(true);
					try {
						WebSettings settings = constructor.newInstance(context,
								null);
						userAgent = settings.getUserAgentString();
					} finally {
						constructor.setAccessible(false);
					}
                } catch (Exception e) {
                    // Fall back to a real WebView on the other thread and wait until it is done
                    final ResultHolder<Boolean> holder = new ResultHolder<>();
                    // true means still waiting. The posted task sets it to false and notifies
                    // while holding the holder's lock.
                    holder.setValue(true);
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            WebView view = new WebView(context);
                            userAgent = view.getSettings().getUserAgentString();

                            synchronized (holder) {
                                holder.setValue(false);
                                holder.notifyAll();
                            }
                        }
                    });

                    synchronized (holder) {
                        // Looping means spurious wakeups do not end the wait early. An interrupt
                        // is swallowed, and the wait resumes.
                        while (holder.getValue()) {
                            try {
                                holder.wait();
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
				}
			}
		}
		return userAgent;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	static class ModernUserAgent {
		static String getDefaultUserAgent(Context context) {
			return WebSettings.getDefaultUserAgent(context);
		}
	}
}

package cn.velvevik.main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.ListItem;
import cn.velvevik.lib.MdictReader;
import cn.velvevik.lib.ValueCallback;
import cn.velvevik.lib.ToolbarPopup;
import cn.velvevik.lib.ErrorInfo;
import cn.velvevik.lib.PinyinInitialsUtil;
import cn.velvevik.lib.PinyinUtil;
import cn.velvevik.lib.Span;
import cn.velvevik.lib.SortKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DictView extends LinearLayout implements
		GestureDetector.OnGestureListener {

	/**
	 * Decodes this view's entries away from the UI thread; Looper.prepare gives the thread a
	 * Looper but Looper.loop is never called, so no messages are processed here.
	 */
	public class LoadThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			// The static lock allows one decode at a time across all DictView instances;
			// requestReload only posts message 100, so the WebView work runs on the thread that
			// built loadHandler.
			synchronized(lock) {
				if (prepareContent()) requestReload();
			}
			// Clearing this reference re-enables link handling, candidate dialogs and JS alerts,
			// which all ignore input while a decode is running.
			loadThread = null;
		}
	};
	
	/**
	 * Message kinds: 200 syncs the host scroll to this view, 100 loads the decoded content, and
	 * any other message (0 from onPageFinished) runs the blank-page height check.
	 */
	public class PageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == 200) {
				host.syncScrollTo(DictView.this);
				return;
			}
			
			// A 100 that arrives while the host is not loading a page falls through to the height
			// check below instead of loading.
			if (msg.what == 100 && host.loadingPage) {
				
				if (webView == null) setupWebView();
				
				loaded = true;
				// loaded is already true here, so a view without a parent dictionary returns
				// without content and a later reload(false) will not retry it.
				if (dictItem.parent == null) return;
				float f = host.getDictManager().getWebScale(dictItem.parent.getDictIndex());
				// Initial scale in percent is density × fontSize × stored web scale, e.g. 2.0 ×
				// 100 × 1.2 = 240.
				webView.setInitialScale((int)(getResources().getDisplayMetrics().density * fontSize * f));
				
				String s = content;
				// Types 1 and 4 go through PinyinInitialsUtil and types 2 and 5 through
				// PinyinUtil, differing in the last flag; any other type is loaded as stored.
				switch (contentType) {
				case 1:
					s = PinyinInitialsUtil.convert(s, true, false);
					break;
				case 2:
					s = PinyinUtil.convert(s, true, false);
					break;
				case 4:
					s = PinyinInitialsUtil.convert(s, true, true);
					break;
				case 5:
					s = PinyinUtil.convert(s, true, true);
					break;
				}
				// The dictionary's file URL becomes the base URL, so relative resource links
				// resolve under it and reach shouldInterceptRequest with that prefix.
				String u = dictItem.parent != null ? dictItem.parent.getFileUrl() : "";
				webView.loadDataWithBaseURL(u, s, "text/html", "utf-8", "");
				// Fallback: if onPageFinished has not already passed the queue on within 500 ms,
				// NextHandler reloads the queued nextView.
				nextHandler.sendEmptyMessageDelayed(0, 500);
				return;
			}
			removeMessages(0);
			// The height check runs only after onPageFinished; a content area that is still under
			// 20 px and unchanged since the page finished counts as an empty render.
			if (pageFinished == false) return;
			int h = contentLayout.getHeight();
			if ((h == lastHeight) && (h < 20)) {
				pageFinished = false;
				reload(false);
			}
		}
	};
	
	/**
	 * Either this delayed message or onPageFinished reloads nextView, whichever comes first;
	 * nulling nextView makes the hand-off happen once.
	 */
	public class NextHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			removeMessages(0);
			if (host.loadingPage && nextView != null) {
				nextView.reload(false);
				nextView = null;
			}
		}
	};
	
	public class PageViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			super.onPageFinished(view, url);
			
			try {
			
			// pageFinished gates showMenu, setFindAtLoaded, setNextContentStringByLoaded and the
			// height check in PageHandler.
			pageFinished = true;
			if (content == null) return;
			// The height-check delay grows with content length, length/5 clamped to 300..1000 ms:
			// 2500 chars wait 500 ms, 800 chars give 160 and are raised to 300.
			int i = content.length() / 5;
			if (i < 300) i = 300;
			else if (i > 1000) i = 1000;
			loadHandler.sendEmptyMessageDelayed(0, i);
			// Baseline for the PageHandler height comparison.
			lastHeight = contentLayout.getHeight();
			sizeChangeCount = 0;
			// Setting lastTouchTime to now opens onSizeChanged's 5-second window, so resizes
			// during layout keep the host scroll in sync.
			lastTouchTime = System.currentTimeMillis();
			// Scroll sync after 300 ms; onSizeChanged removes this message when it syncs on its
			// own.
			loadHandler.sendEmptyMessageDelayed(200, 300);
			// arg1 1 makes highlightHandler open the search bar with pendingFind once the page has
			// settled for 500 ms.
			if (pendingFind != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = 1;
				highlightHandler.sendMessageDelayed(msg, 500); 
			}
			// The page finished, so the delayed NextHandler fallback is dropped and the queued
			// view is loaded directly.
			nextHandler.removeMessages(0);
			// next item will formatted when current loaded
			if (nextView != null) {
				nextView.reload(false);
				nextView = null;
			}
			// Applies a visibility that setContentVisibility recorded with flag false while the
			// page was loading.
			if (contentLayout.getVisibility() != visibility)
				contentLayout.setVisibility(visibility);
			
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			try {
				if (dictItem.parent == null) {
				} else {
					int i = dictItem.parent.getFileUrl().length();
					if (i < url.length()) {
						// Keys are lower-cased and URL-decoded only when they contain '%',
						// matching the form used for sound links below.
						String key = url.substring(i).toLowerCase();
						i = key.indexOf('%');
						if (i >= 0) {
							key = MdictReader.urlDecodeText(key);
						}
						// Keys that resolve outside the dictionary folder, for example through
						// "..", are passed on without writing anything.
						if (!isInsideFolder(dictItem.parent.getDictPath(), key)) {
							return super.shouldInterceptRequest(view, url);
						}
						i = key.lastIndexOf('/');
						int type = 0;
						if (i > 0) {
							String p = dictItem.parent.getDictPath() +
									key.substring(0, i);
							File f = new File(p);
							if (!f.exists()) {
								f.mkdirs();
							}
							// Dictionary lookup keys use backslashes as separators, while the
							// directory was created with the slash form.
							key = key.replace('/', '\\');
						}
						// Type 2 marks stylesheets; all other resources use type 0.
						if (key.endsWith(".css"))
							type = 2;
						searchDict(key, type, null, true);
					}
				}
			} catch (Exception ex) {
			}
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handle, SslError error) {
			super.onReceivedSslError(view, handle, error);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			try {
			
			if (dictItem.parent == null) {
				// Views without a parent dictionary open the link in HelpActivity under the view's
				// title.
				openHelp(titleView.getText().toString(), url);
				return true;
			}
			
			if (loadThread != null)
				return true;
			
			// c is a prefix length taken from host.getCodeByte(117); URLs no longer than it are
			// ignored, and the first c characters are compared with the scheme strings below.
			byte c = host.getCodeByte(117);
			if (url.length() <= c)
				return true;
			
			String s = MdictReader.urlDecodeText(url);
			// A second decode pass handles URLs that still hold '%' after the first, i.e.
			// double-encoded ones.
			int i = s.indexOf('%');
			if (i >= 0) {
				s = MdictReader.urlDecodeText(s);
			}
			s = s.replace("&lt;", "<");
			s = s.replace("&quot;", "\"");
			s = s.replace("&apos;", "'");
			s = s.replace("&gt;", ">");
			// "&amp;" is replaced last, so "&amp;lt;" becomes the literal "&lt;" and not "<".
			s = s.replace("&amp;", "&");
			
			boolean b = (s.substring(0, c).compareToIgnoreCase("entry://") == 0);
			String entry;
			if (b) {
				entry = s.substring(8);
			} else {
				// A link resolved against the base URL (a relative href) is treated as an entry
				// name once the file URL prefix is removed.
				if (s.startsWith(dictItem.parent.getFileUrl())) {
					entry = s.substring(dictItem.parent.getFileUrl().length());
					b = true;
				} else {
					entry = null;
				}
			}

			if (b) {
				String anchor = null;
				// "word#sec" gives entry "word" and anchor "sec"; "word#" gives no anchor; "#sec"
				// scrolls within this page; "#" alone scrolls this view to its top.
				i = entry.indexOf('#');
				if (i > 0) {
					if (entry.length() > i + 1)
						anchor = entry.substring(i + 1);
					entry = entry.substring(0, i);
				} else if (i == 0) {
					anchor = entry.substring(1, entry.length());
					if (anchor.length() == 0) {
						i = host.scrollToWebView(webView, 0);
						host.setRestoreScroll(i, scrollOnHighlight);
					} else {
						scrollToAnchor(anchor, true);
					}
					return true;
				}
				// The find-in-page action mode is closed only when the host actually jumped to the
				// word.
				if (host.jumpToWord(entry, anchor, webView) && actionMode != null) {
					actionMode.finish();
				}
			} else if (s.substring(0, c).compareToIgnoreCase("sound://") == 0) {
				s = s.substring(8);
				s = MdictReader.urlDecodeText(s.toLowerCase());
				s = s.replace('/', '\\');
				if (s.charAt(0) == '\\') {
					s = s.substring(1);
				}
				if (s.endsWith(".spx")) {
					// .spx files are tried from the dictionary first, falling back to the
					// word-sound player; .tts links speak the name before the extension.
					if (!host.tryPlayFile(dictItem.parent.getDictIndex(), s, 0))
						host.playWordSound(s, true, 0);
				} else if (s.endsWith(".tts")) {
					host.speak(s.substring(0, s.length() - 4), true);
				} else {
					if (!host.openFileMatch(dictItem.parent.getDictIndex(), s, 0))
						host.playWordSound(s, true, 0);
				}
			} else if (s.substring(0, 4).compareToIgnoreCase("tel:") == 0) {
				// FLAG_ACTIVITY_NEW_TASK lets the dial intent start from a Context that need not
				// be an Activity.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(s));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				view.loadUrl(s);
			}
			
			} catch (Exception ex) {}
			return true;
		}
		
	};
	
	public class ChromeClient extends WebChromeClient {
		
		/**
		 * Adds the word with one trailing suffix letter removed (one or two chars depending on the
		 * suffix) before the full word, each only if the host dictionary contains it.
		 */
		private void collectTibetan(String c, List<String> list) {
			String c1 = "";
			boolean b = false;
			if (c.endsWith("\u0f66")) {
				c1 = c.substring(0, c.length() - 1);
				b = true;
			} else if (c.endsWith("\u0f60\u0f58") || c.endsWith("\u0f60\u0f72")) {
				c1 = c.substring(0, c.length() - 2);
				b = true;
			} else if (c.endsWith("\u0f62")) {
				c1 = c.substring(0, c.length() - 1);
				b = true;
			} else if (c.endsWith("\u0f60\u0f7c") || c.endsWith("\u0f60\u0f44")) {
				c1 = c.substring(0, c.length() - 2);
				b = true;
			}
			if (b && host.containsWord(c1)) {
				list.add(c1);
			}
			if (host.containsWord(c)) {
				list.add(c);
			}
		}
		
		private void showCandidates(final List<String> candidates) {
			
			// No dialog while a decode is running.
			if (loadThread != null) return;
			
            ArrayAdapter<String> a = new ArrayAdapter<String>(getContext(),
	        		R.layout.my_select_dialog_item, candidates);
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    	builder.setSingleChoiceItems(a, -1,
		        	new DialogInterface.OnClickListener(){
		        		@Override
		        		public void onClick(DialogInterface dialog, int i)
	                    {
	                        dialog.dismiss();
	                        // dialogShowing blocks further tap lookups in onJsAlert until the
	                        // dialog is chosen from or cancelled.
	                        dialogShowing = false;
	                        if (host.jumpToWord(candidates.get(i), null, webView) && actionMode != null) {
	                        	actionMode.finish();
	                        }
	                    }
	        		});
	    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialogShowing = false;
				}
			});
	    	dialogShowing = true;
	    	builder.show();
		}
		
		@Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        	
        	try {
        	
        	if (loadThread != null) {
        		result.confirm();
        		return true;
        	}
        	
        	// do not popup too frequently
        	if (System.currentTimeMillis() - lastAlertTime < 1000) {
        		result.confirm();
        		return true;
        	}
        	
        	// Tap lookup, ignored while a candidate dialog is open or when takeWordMode is 0.
        	if (message.charAt(0) == '*') {

        		if ((dialogShowing) || (MainApp.takeWordMode == 0)) {
        			result.confirm();
        			return true;
        		}
        		
        		// "*<offset>:<text>" marks the tapped character inside the text
        		int colon = message.indexOf(":");
        		if (colon > 1) {
	        		// The offset counts from the first text character, so i = offset + colon + 1:
	        		// for "*3:hello" colon is 2 and i is 6, the second 'l'.
	        		int i = Integer.parseInt(message.substring(1, colon)) + colon + 1;
	        		int j;
	        		char c = message.charAt(i);
	        		
	        		// CJK ideographs, the full-width comma, the kana range and Hangul syllables
	        		// are handled here only when takeWordMode > 1; in mode 1 such a char reaches
	        		// the last branch, where isWordChar rejects it and nothing is looked up.
	        		if ((((c >= '\u4e00') && (c <= '\u9fa5')) ||
	        			(c == '\uff0c') ||
	        			((c >= '\u3040') && (c < '\u31ff')) ||
	        			((c >= '\uAC00') && (c < '\uD7AF'))) && MainApp.takeWordMode > 1) {
	        			List<String> candidates = new ArrayList<String>();
	        			j = MainApp.takeWordSum;
	        			// Collects every dictionary word of 2..takeWordSum chars that covers the
	        			// tapped char, starting at most takeWordSum-1 positions before it and
	        			// never before the text. With takeWordSum 3 the tries are [i,i+2),
	        			// [i,i+3), [i-1,i+1), [i-1,i+2), [i-2,i+1).
	        			for (int start = i; (j > 0) && (start > colon); j--, start--) {
		        			for (int k = 2; k <= MainApp.takeWordSum; k++) {
		        				int end = start + k;
		        				if (end <= message.length() && end > i) {
		        					String word = message.substring(start, end);
		        					if (host.containsWord(word)) {
		        						candidates.add(word);
		        					}
		        				}
		        			}
	        			}
						String word = "" + c;
						if (host.containsWord(word)) {
							// The tapped single character, if it is a word, is offered first.
							candidates.add(0, word);
						}
						if (candidates.size() > 0)
							showCandidates(candidates);
						
	        		} else if ((c >= '\u0f00') && (c <= '\u0fff')) {
	        			// tibetan
	        			List<String> candidates = new ArrayList<String>();
	        			j = i;
	        			char c1 = 0;
	        			char c2 = 0;
	        			while (true) {
	        				char ch = message.charAt(j);
	            			if ((c1 >= '\u0f00') && (c1 <= '\u0fff') &&
	            					((ch < '\u0f00') || (ch > '\u0fff') || (ch == '\u0f0b') || (ch == '\u0f0d') || (j == colon))) {
	    	        			for (int k = i + 1; k < message.length(); k++) {
	    	        				char ch2 = message.charAt(k);
		            				if ((c2 >= '\u0f00') && (c2 <= '\u0fff') &&
		            						((ch2 < '\u0f00') || (ch2 > '\u0fff') || (ch2 == '\u0f0d') || (c2 == '\u0f0d') || (ch2 == '\u0f0b'))) {
		            					String word = message.substring(j + 1, k);
		            					collectTibetan(word, candidates);
		            				}
		            				c2 = ch2;
	    	        			}
	    	        			String word = message.substring(j + 1);
	    	        			collectTibetan(word, candidates);
	            			}
	            			if (j == colon) {
	            				if (candidates.size() > 0)
	            					showCandidates(candidates);
	            				// Reaching the colon ends the walk, and the collected candidates
	            				// are shown together.
	            				break;
	            			}
	            			j--;
	            			c1 = ch;
	        			}
	        		} else if ((c >= '\u0600') && (c <= '\u06ff') &&
	        				(c != '\u060c' && c != '\u061b' && c != '\u061f')) {
	        			// Arabic
	        			j = i;
	        			while (true) {
	        				char c1 = message.charAt(j);
	        				if (((c1 < '\u0600') || (c1 > '\u06ff') || (c1 == '\u060c' || c1 == '\u061b' || c1 == '\u061f'))
	        						&& (c1 != '\u200e' && c1 != '\u200f')) {
	        					// j stops one past the first non-word char found walking left, or
	        					// at the first text char.
	        					j++;
	        					break;
	        				}
	        				if (j == colon + 1) break;
	        				j--;
	        			}
	    				for (; i < message.length(); i++) {
	    					c = message.charAt(i);
	    					if (((c < '\u0600') || (c > '\u06ff') || (c == '\u060c' || c == '\u061b' || c == '\u061f'))
	    							&& (c != '\u200e' && c != '\u200f')) break;
	    				}
	    				// The Arabic word is looked up directly, without a candidate dialog.
	    				if (i > j) {
	    					String word = message.substring(j, i);
	    					if (host.jumpToWord(word, null, webView) && actionMode != null) {
	    						actionMode.finish();
	    					}
	    				}
	        		} else {
	        			// searching word
	        			j = i;
	    				while (true) {
	    					if (!isWordChar(message.charAt(j))) {
	    						j++;
	    						break;
	    					}
	    					if (j == colon + 1) break;
	    					j--;
	    				}
	    				for (; i < message.length(); i++) {
	    					if (!isWordChar(message.charAt(i)))
	    						break;
	    				}
	    				if (i > j) {
		    				String word = message.substring(j, i);
		    				if (MainApp.takeWordMode > 1) {
		    					// With takeWordMode > 1 a stemmed form is preferred: when both
		    					// stem and original exist, both are offered; when only the stem
		    					// exists, it is opened directly.
		    					String w = host.stemWord(word, false);
		    					if (!w.equals(word) && host.containsWord(w)) {
		    						List<String> candidates = new ArrayList<String>();
		    						if (host.containsWord(word)) {
										candidates.add(w);
		    							candidates.add(word);
		    							showCandidates(candidates);
		    						} else {
		    							if (host.jumpToWord(w, null, webView) && actionMode != null) {
		    								actionMode.finish();
		    							}
		    						}
		    						// Returns early so the plain lookup of the original word below
		    						// is skipped.
		    						result.confirm();
		    						return true;
		    					}
		    				}
		    				if (host.jumpToWord(word, null, webView) && actionMode != null) {
								actionMode.finish();
							}
	    				}
	        		}
        		}
        		
        	} else if (message.charAt(0) == '$') {
        		
        		// "$n" is the match count reported by the highlight script that highlightMatches
        		// injects.
        		matchCount = Integer.parseInt(message.substring(1));
        		
        		if (matchCount > 0) {
        			if (contentLayout.getVisibility() != VISIBLE)
    	        		setContentVisibility(VISIBLE, true);
        			scrollOnHighlight = false;
        			// matchIndex -1 means the search arrived here moving backwards, so the last
        			// match is selected; otherwise the first.
        			if (matchIndex == -1)
        				matchIndex = matchCount - 1;
        			else
        				matchIndex = 0;
        			highlightHandler.removeMessages(10);
	        		Message msg = new Message();
					msg.what = 10;
					msg.arg1 = 2;
					msg.obj = "javascript:sethighlight(" + matchIndex + ")";
					// sethighlight is sent after 300 ms as a message with arg1 2, replacing any
					// pending one.
					highlightHandler.sendMessageDelayed(msg, 300); 
					if (countView != null)
						countView.setText(((matchIndex + 1) + "/" + matchCount));
        		} else {
        			if (countView != null) 
        				countView.setText("");
        			// No matches here: the search moves on to the previous or next view in the
        			// direction it was travelling and re-runs, until a view has matches or the
        			// host returns the same view.
        			if (matchIndex == -1) {
        				DictView next = host.prevWebItem(activeView);
        				if (next != activeView) {
    						activeView = next;
    						highlightMatches(searchEdit.getText().toString());
    					}
        			} else {
	        			DictView next = host.nextWebItem(activeView);
	        			if (next != activeView) {
							activeView = next;
							matchIndex = 0;
							highlightMatches(searchEdit.getText().toString());
						}
        			}
        		}
        	} else if (message.startsWith("file://")) {
        		if (MainApp.adjustImage) {
	        		String filename = MdictReader.urlDecodeText(
	        				message.substring(7));
					Intent intent = new Intent();
			        intent.setAction(android.content.Intent.ACTION_VIEW);
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        File f = new File(filename);
			        Uri uri;
			        if (Build.VERSION.SDK_INT >= 24) {
				        uri = FileProvider.getUriForFile(
			        		getContext(),
			        		"cn.velvevik.main.fileprovider", f);
				        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			        } else {
				        uri = Uri.fromFile(f);
			        }
			        intent.setDataAndType(uri, "image/*");
			        host.getContext().startActivity(intent);
        		}
        	} else {
				// A scroll position from getPosY, possibly fractional: "240.7" uses 240; outside
				// anchor scrolling 25 is subtracted (clamped at 0), then page scale converts to
				// view pixels, e.g. 215 × 2 = 430.
				int i = message.indexOf('.');
        		int y = Integer.parseInt(i > 0 ? 
        				message.substring(0, i) : message);
        		if (!scrollOnHighlight) {
        			y -= 25;
        			if (y < 0) y = 0;
        		}
        		y = (int)(y * view.getScale());
        		y = host.scrollToWebView(view, y);
        		host.setRestoreScroll(y, scrollOnHighlight);
        	}
        	
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        	
        	result.confirm();
            return true;
        }
    };
	
    /**
     * Loads a javascript: URL that calls highlight() before the functions are declared, which
     * works because JavaScript function declarations are hoisted. The script removes old highlight
     * spans, walks text nodes, splits the search on '&' into terms, matches each term as a
     * case-insensitive regular expression (so regex metacharacters act as patterns), wraps matches
     * through placeholder markers, and alerts "$count" back to onJsAlert.
     */
    private void highlightMatches(String s) {
    	if ((s == null || s.length() <= 0) && countView != null) 
    		countView.setText(""); // empty search text clears the match counter
    	// Single quotes are escaped because the search text is embedded in a single-quoted JS
    	// string literal.
    	s = s.replace("'", "\\'");
		String keyword = "highlight('" + s + "');";
		s = "javascript:" + keyword;
		keyword = "function highlight(s){"
				+ "var obj=document.getElementsByTagName(\"body\")[0];"
				+ "var t=obj.innerHTML.replace(/<span\\s+class=.?highlight.?.?>([^<>]*)<\\/span>/g,\"$1\");"
				+ "obj.innerHTML=t;"
				+ "if (s.length==0){return false;}"
				+ "var cnt=loopSearch(s,obj);"
				+ "obj.innerHTML=obj.innerHTML.replace(/{BDSHL}([^{]*){\\/BDSHL}/g,\"<span class='highlight'>$1</span>\");"
				+ "alert(\"$\"+cnt)}"
				+ "function loopSearch(s,obj){var cnt=0;"
				+ "  if (obj.nodeType==3){"
				+ "str = s.split(\"&\");"
				+ " for(var i=0;i<str.length;i++) "
				+ "  cnt+=replace(str[i],obj);   "
				+ " return cnt; "
				+ " }"
				+ "  for (var i=0,c;c=obj.childNodes[i];i++){"
				+ "    if (!c.className||c.className!=\"highlight\") "
				+ "cnt+=loopSearch(s,c);"
				+ "  }"
				+ "  return cnt;"
				+ "}"
				+ "function replace(s,dest){"
				+ "if (s.length==0){ return 0;}"
				+ "var r=new RegExp(\'(\'+s+\')\',\"gi\");"
				+ "var tm=null;"
				+ "var t=dest.nodeValue;"
				+ "var cnt=0;"
				+ "if (tm=t.match(r)){"
				+ "cnt=tm.length;"
				+ "t=t.replace(r,\"{BDSHL}$1{/BDSHL}\");"
				+ "dest.nodeValue=t;"
				+ "}"
				+ "return cnt;"
				+ "}";
		// matchCount is reset before the script reports a new one through the "$" alert.
		matchCount = 0;
		if (activeView == null || activeView.getWebView() == null) return;
		activeView.getWebView().loadUrl(s + keyword);
	}

    /**
     * Writes a resource named by key into the dictionary folder, trying the parent dictionary,
     * then dictItem.next, then each child, and stopping at the first call that returns > 0. It is
     * synchronized on the view because it runs on both the WebView's request thread and the
     * LoadThread.
     */
    private void searchDict(String key, int type, DictEntry entry, boolean flag) {
    	synchronized(this) {
    		if (dictItem.parent == null) return;
			if (host.cacheFile(dictItem.parent, key, dictItem.parent.getDictPath(), flag) > 0)
				return;
			if (dictItem.next == null) {
				// No secondary source: the entry's dictInfo is cleared when it belongs to this
				// dictionary.
				if (entry != null && entry.dictIndex == dictItem.parent.getDictIndex())
					entry.dictInfo = null;
				return;
			}
			if (host.writeAudioFile(dictItem.next, key, dictItem.parent.getDictPath(), flag) > 0) 
				return;
			if (dictItem.children == null) return;
			for (int i = 0; i < dictItem.children.size(); i++) {
				if (host.writeAudioFile(dictItem.children.get(i), key, dictItem.parent.getDictPath(), flag) > 0) 
					return;
			}
    	}
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before comparing; the trailing separator
     * keeps "/sd/d" from accepting "/sd/dx". Example: base "/sd/d", name "../x.css" resolves to
     * "/sd/x.css" and returns false; any IOException also returns false.
     */
    private static boolean isInsideFolder(String base, String name) {
    	try {
    		File dir = new File(base).getCanonicalFile();
    		File f = new File(dir, name.replace('\\', '/')).getCanonicalFile();
    		String d = dir.getPath();
    		if (!d.endsWith(File.separator)) d = d + File.separator;
    		return f.getPath().startsWith(d);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    private void openHelp(String title, String url) {
    	Intent intent = new Intent(context, HelpActivity.class);
    	intent.putExtra("URL", url);
    	intent.putExtra("Title", title);
    	context.startActivity(intent);
    }
	
	private WebView webView = null;
	private DictResultController host = null;
	/**
	 * parent is the dictionary reader; next and children are extra sources searched for resources
	 * in searchDict.
	 */
	private ListItem dictItem;
	/**
	 * Ranges to decode, taken from the SortKey; null makes prepareContent return false.
	 */
	private ArrayList<Span> entries;
	/**
	 * Base scale in percent; setFontSize ignores values below 60.
	 */
	private int fontSize = 100;
	/**
	 * Decoded HTML before conversion; null makes reload and loadContent start a LoadThread.
	 */
	private String content = null;
	/**
	 * A view whose loading waits for this one to finish, set by setNextContentStringByLoaded.
	 */
	private DictView nextView = null;
	/**
	 * Visibility requested for the content area, applied by onPageFinished when it differs.
	 */
	private int visibility = VISIBLE;
	private int contentType = 0;
	private int backColor = -1;
	private int nightColor = 0;
	private int colorMode = 0;
	/**
	 * True once content has been handed to the WebView; reload(false) does nothing while it is
	 * true.
	 */
	private boolean loaded = false;
	private boolean pageFinished = false;
	private String pendingFind = null;
	/**
	 * Set by a touch-down in the WebView and cleared by touches elsewhere, so a double tap opens
	 * the menu only when it began on page content.
	 */
	private boolean touching = false;
	private ToolbarPopup actionMenu = null;
	private boolean zooming = false;
	private int zoomDistance = 0;
	private int typefaceState = 0;
	private boolean scrollOnHighlight = true;
	private boolean dialogShowing = false;
	private long lastShowTime = 0;
	/**
	 * Together with lastShowTime, lets onSizeChanged scroll a just-expanded view into place within
	 * 3 seconds.
	 */
	private boolean recentlyShown = false;
	private NextHandler nextHandler = new NextHandler();
	private PageHandler loadHandler = new PageHandler();
	private LoadThread loadThread = null;
	/**
	 * Resources the decoded entries need, each written by searchDict after decoding.
	 */
	private ArrayList<ErrorInfo> matches = new ArrayList<ErrorInfo>();
	private int sizeChangeCount = 0;
	private int lastHeight;
	/**
	 * Start of the 5-second window in which resizes re-sync the host scroll; -1 closes it.
	 */
	private long lastTouchTime = -1;
	/**
	 * Static, so decodes from every DictView run one at a time.
	 */
	static final Object lock = new Object();
	private TextView titleView = null;
	private LinearLayout titleLayout;
	private ImageView bookImage;
	private LinearLayout contentLayout;
	
	/**
	 * Static: one find-in-page action mode is shared by every DictView.
	 */
	public static ActionMode actionMode = null;

	private Context context;
	
	public MdictReader getDict() {
		return dictItem.parent;
	}
	
	public LinearLayout getLinearLayout() {
		return contentLayout;
	}
	public TextView getTextView() {
		return titleView;
	}
	public WebView getWebView() {
		return webView;
	}
	
	/**
	 * Starts the 3-second window in which onSizeChanged scrolls this view into place.
	 */
	public void markShown() {
		recentlyShown = true;
		lastShowTime = System.currentTimeMillis();
	}

	/**
	 * mode picks alpha masks: mask1 for the fill and mask2 for the stroke. Example: mode 1 with
	 * color 0xff3366cc fills with 0x203366cc and strokes with 0x503366cc.
	 */
	public void applyTheme(int color, Drawable drawable, int mode) {
		colorMode = mode;
		int mask2 = 0x50ffffff;
		int mask1;
		switch (mode) {
		case 1:
			mask1 = 0x20ffffff;
			break;
		case 2:
			mask1 = 0x30ffffff;
			mask2 = 0x60ffffff;
			break;
		case 3:
			mask2 = 0x70ffffff;
			mask1 = 0x40ffffff;
			break;
		case 4:
			mask1 = 0x50ffffff;
			mask2 = 0x80ffffff;
			break;
		default:
			mask2 = 0xffffffff;
			mask1 = 0x60ffffff;
			break;
		}
		
		if (drawable != null)
			bookImage.setImageDrawable(drawable);
		
		if (MainApp.plainTitle) {
			// In plain-title mode the shared MainApp.singleColor is used, and nightColor caches it
			// so the drawable is only updated when it changes.
			if (nightColor != MainApp.singleColor) {
				nightColor = MainApp.singleColor;
				background.setStroke(1, MainApp.textColorLight);
				background.setColor(MainApp.singleColor);
			}
		} else if (MainApp.showBorder) {
			// The bordered stroke is cornerRadius/5 px wide.
			background.setStroke(
					(int)(cornerRadius / 5),
					mask2 & color);
			background.setColor(color & mask1);
		} else {
			background.setStroke(1, DictManageFragment.blendColors(
					color & mask1, 0xff333333));
			background.setColor(DictManageFragment.blendColors(
					color & mask1, 0xff565656));
		}
		
	}

	/**
	 * With flag false only the wanted state is recorded and onPageFinished applies it later;
	 * showing a view that never loaded starts its load.
	 */
	public void setContentVisibility(int v, boolean flag) {
		if (flag) {
			if (v == VISIBLE && !loaded) reload(false);
			contentLayout.setVisibility(v);
		}
		this.visibility = v;
	}

	public void setSource(ListItem item, SortKey sortKey) {
		this.dictItem = item;
		this.entries = sortKey != null ? sortKey.ranges : null;
	}
	
	/**
	 * Ignored unless the host is loading a page; with needReload false the content is stored for a
	 * later reload, and null content is decoded on a LoadThread.
	 */
	public void loadContent(String s, int type, boolean needReload) {
		
		if (!host.loadingPage) return;
		
		contentType = type;
		pageFinished = false;
		content = s;
		
		if (needReload) {
			if (s == null) {
				loadThread = new LoadThread();
				loadThread.start();
			} else {
				
				if (webView == null) setupWebView();
				
				loaded = true;
				// Unlike PageHandler, a view without a parent dictionary still loads here, with
				// scale factor 1.
				float f = 1;
				if (dictItem.parent != null)
					f = host.getDictManager().getWebScale(dictItem.parent.getDictIndex());
				webView.setInitialScale((int)(getResources().getDisplayMetrics().density * fontSize * f));

				switch (type) {
					case 1:
						s = PinyinInitialsUtil.convert(s, true, false);
						break;
					case 2:
						s = PinyinUtil.convert(s, true, false);
						break;
					case 4:
						s = PinyinInitialsUtil.convert(s, true, true);
						break;
					case 5:
						s = PinyinUtil.convert(s, true, true);
						break;
				}

				String u = dictItem.parent != null ? dictItem.parent.getFileUrl() : "";
				webView.loadDataWithBaseURL(u, s, "text/html", "utf-8", "");
				nextHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	}
	
	/**
	 * typefaceState tracks the applied title font (0 default, 1 manager typeface, 2 dictionary
	 * font) so setTypeface runs only when the choice changes.
	 */
	public void setTitleText(String name, String detail, int mode) {
		if (dictItem.parent != null) {
			if (typefaceState != 2 && dictItem.parent.hasFont()) {
				titleView.setTypeface(dictItem.parent.getFont());
				typefaceState = 2;
			} else if (typefaceState != 1 && !dictItem.parent.hasFont() && host.getDictManager().getTypeface() != null) {
				titleView.setTypeface(host.getDictManager().getTypeface());
				typefaceState = 1;
			} else if (typefaceState == 2 && !dictItem.parent.hasFont()) {
				titleView.setTypeface(null);
				typefaceState = 0;
			}
		}
		// mode selects an alpha mask; in plain-title mode it is ANDed with the dark text color,
		// otherwise the mask alone is used as a white of that alpha.
		int mask = colorForMode(mode);
		titleView.setText(name + " - " + detail);
		if (MainApp.plainTitle) {
			titleView.setTextColor(MainApp.textColorDark & mask);
		} else {
			titleView.setTextColor(mask);
		}
	}
	
	/**
	 * Runs on the LoadThread under lock: decodes the entries, writes every resource they
	 * reference, and may schedule auto-play. Returns false when there are no entries, the host is
	 * not loading, or nothing was decoded.
	 */
	public boolean prepareContent() {
		if (entries == null || !host.loadingPage) return false;
		matches.clear();
		DictEntry de = host.getSelection();
		// play records that the selection had no dictInfo before decoding; auto-play below needs
		// it to have gained one since.
		boolean play = (de.dictInfo == null);
		if (dictItem.parent != null)
			content = dictItem.parent.decodeEntries(entries, matches, dictItem.enabled);
		if (matches.size() > 0) {
			for (int i = 0; i < matches.size(); i++) {
				searchDict(matches.get(i).detail, matches.get(i).code, null, false);
			}
		}
		if (content == null)
			return false;
		if (dictItem.next != null && play && de.dictInfo != null && mainActivity != null) {
			int pageIndex = mainActivity.getSoundTimes();
			if (pageIndex > 0 && !mainActivity.isSoundPlaying()) {
				long l = System.currentTimeMillis() - mainActivity.getStartTime();
				// Auto-play only within 3 seconds of the activity's start time; repeat is
				// soundTimes - 1, and post runs it on the UI thread.
				if (l <= 0 || l >= 3000)
					return true;
				final int repeat = pageIndex - 1;
				post(new Runnable() {
					public void run() {
						host.playCurrentAudio(repeat);
					}
				});
			}
		}
		return true;
	}
	
	private ChromeClient chromeClient = new ChromeClient();
    private PageViewClient viewClient = new PageViewClient();

    /**
     * Two-finger pinch zoom: each 100 px change in finger distance steps the stored scale by 0.1,
     * with a floor of 0.7, applies it and moves the baseline. Example: start at 300 px and spread
     * to 420, a diff of 120, so the scale rises by 0.1. It always returns false, so the WebView
     * still gets every event.
     */
    private View.OnTouchListener zoomTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	
        	if (event.getPointerCount() >= 2) {
        		float sx = event.getX(0);
        		float sy = event.getY(0);
        		float dx = event.getX(1);
        		float dy = event.getY(1);
        		sx -= dx;
        		sy -= dy;
        		int distance = (int) Math.sqrt(sx * sx + sy * sy);
        		if (dictItem.parent == null) return false;
        		if (!zooming) {
        			zooming = true;
        			zoomDistance = distance;
        		} else {
        			int diff = (distance - zoomDistance);
        			float f = 1;
        			if (diff > 100) {
        				zoomDistance = distance;
        				f = host.getDictManager().getWebScale(dictItem.parent.getDictIndex()) + 0.1f;
        				showToast(("" + (int)(100 * f)) + "%", false);
        			} else if (diff < -100) {
        				zoomDistance = distance;
        				f = host.getDictManager().getWebScale(dictItem.parent.getDictIndex()) - 0.1f;
        				if (f < 0.7f) f = 0.7f;
        				showToast(("" + (int)(100 * f)) + "%", false);
        			} else {
        				return false;
        			}
        			webView.setInitialScale(
        					(int)(getResources().getDisplayMetrics().density * fontSize * f));
    				host.getDictManager().setWebScale(dictItem.parent.getDictIndex(), f);
        		}
        		return false;
        	} else {
        		zooming = false;
        		// Touch-down pauses host auto-scroll once the page finished, and pushing
        		// lastTouchTime 50 s into the past closes onSizeChanged's 5-second sync window.
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			if (pageFinished)
        				host.setAutoScroll(false);
        			touching = true;
        			lastTouchTime = System.currentTimeMillis() - 50000;
        		} else 	if (event.getAction() == MotionEvent.ACTION_UP) {
        			touching = false;
        		}
        	}
        	gestureDetector.onTouchEvent(event);
        	return false;
        }
    };
    
	/**
	 * mainActivity and floatActivity are static, so every new view replaces them for all
	 * instances; loadFont true builds the WebView at once and uses the smaller top margin.
	 */
	public DictView(Context context, DictResultController host,
					MainActivity mainActivity, FloatActivity floatActivity, boolean loadFont) {
		super(context);
		
		this.context = context;
		DictView.mainActivity = mainActivity;
		DictView.floatActivity = floatActivity;

		this.host = host;
		
		setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(
				(!MainApp.plainTitle && MainApp.showBorder) ?
				R.layout.view_dict : R.layout.view_dict1, null);
		titleLayout = (LinearLayout)view.findViewById(R.id.linearLayout_title);
		bookImage = (ImageView)view.findViewById(R.id.book_image);
		titleView = (TextView)view.findViewById(R.id.textView1);
		contentLayout = (LinearLayout)view.findViewById(R.id.linearLayout2);
		titleView.setTextColor(0xffffffff);
		
		if (loadFont)
			setupWebView();
		
		// Corner radius of 5 dp rounded to px, e.g. density 3 gives 15.5.
		cornerRadius = getResources().getDisplayMetrics().density * 5 + 0.5f;
		background = new GradientDrawable();
		
		// Without a border only the title bar gets the background; with one, the whole view gets a
		// rounded background and a top margin.
		if (MainApp.plainTitle || !MainApp.showBorder) {
			titleLayout.setBackgroundDrawable(background);
		} else {
			background.setCornerRadius(cornerRadius);
			setBackgroundDrawable(background);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, loadFont ? (int)(cornerRadius / 5) : (int)cornerRadius, 0, 0);
			setLayoutParams(lp);
		}
		
		addView(view);
		
		gestureDetector = new GestureDetector(this);
		// A double tap opens the content menu, which showMenu further limits to finished pages and
		// touches that began on the content.
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (dictItem.parent != null) {
					showMenu();
				}
				return false;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
		});
	
		bookImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker();
			}
		});
		
		titleView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press on the title toggles content for every view at once and stores
				// caption-only for all dictionaries.
				int i1 = contentLayout.getVisibility() == View.VISIBLE ?
						View.GONE : View.VISIBLE;
				DictView.this.host.refreshVisibleItems(i1);
				DictView.this.host.getDictManager().setAllOnlyShowCaption(i1 == View.GONE);
				sizeChangeCount = 0;
				return true;
			}
		});
		
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In display mode 2 an expanding view is first scrolled into place; in other modes
				// the caption-only choice is stored per dictionary.
				if (MainApp.displayMode == 2){
					if (contentLayout.getVisibility() != View.GONE) {
						setContentVisibility(View.GONE, true);
					} else {
						DictView.this.host.scrollToItem(DictView.this, true);
						setContentVisibility(View.VISIBLE, true);
						markShown();
					}
				} else {
					int i1 = contentLayout.getVisibility();
					if (dictItem.parent != null) {
						DictView.this.host.getDictManager().setOnlyShowCaption(dictItem.parent.getDictIndex(), i1 == View.VISIBLE);
					}
					if (i1 != View.GONE) {
						setContentVisibility(View.GONE, true);
					} else {
						setContentVisibility(View.VISIBLE, true);
						markShown();
					}
				}
				sizeChangeCount = 0;
			}
		});
		
		titleView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on the title clear touching, so a double tap there never opens the
				// content menu.
				touching = false;
				return false;
			}
		});
	}
	
	/**
	 * Runs a page-side getPosY function whose reply returns through onJsAlert's numeric branch;
	 * fromSort true skips the 25 px offset there.
	 */
	public void scrollToAnchor(String anchor, boolean fromSort) {
		if (webView == null) return;
		scrollOnHighlight = fromSort;
		anchor = "javascript:getPosY('" + anchor + "',0)";
		webView.loadUrl(anchor);
	}

	/**
	 * flag true keeps the WebView and only stops loading; false destroys it so the next load
	 * builds a new one. Only message 0 is removed from each handler.
	 */
	public void reset(boolean flag) {
		content = null;
		pendingFind = null;
		entries = null;
		loaded = false;
		recentlyShown = false;
		lastTouchTime = -1;
		if (webView != null) {
			if (flag) {
				webView.stopLoading();
				visibility = View.VISIBLE;
			} else {
				contentLayout.removeAllViews();
				webView.clearView();
				webView.destroy();
				webView = null;
			}
		}
		loadHandler.removeMessages(0);
		highlightHandler.removeMessages(0);
		nextHandler.removeMessages(0);
	}

	public void requestReload() {
		loadHandler.sendEmptyMessage(100);
	}
	
    public void showToast(String message, boolean longAlert) {
    	
    	// Toasts go through whichever activity the host has; with neither, the message is dropped.
    	ToastHelper ls;
    	
    	if (host.getMainActivity() != null)
    		ls = host.getMainActivity().toaster;
    	else if (host.getFloatActivity() != null)
    		ls = host.getFloatActivity().toast;
    	else
    		return;
    	
		ls.show(message, longAlert);
    	
    }
    
    /**
     * Reconverts from the stored content without changing contentType, so a later reload shows the
     * contentType form again.
     */
    private void loadAsSimplified(boolean simple) {
    	if (content == null) return;
    	String s = PinyinInitialsUtil.convert(content, true, simple);
    	if (s == null) s = "";
    	String u = dictItem.parent != null ? dictItem.parent.getFileUrl() : "";
    	webView.loadDataWithBaseURL(u, s, "text/html", "utf-8", "");
    }
    
    private void loadAsTraditional(boolean simple) {
    	if (content == null) return;
    	String s = PinyinUtil.convert(content, true, simple);
    	if (s == null) s = "";
    	String u = dictItem.parent != null ? dictItem.parent.getFileUrl() : "";
    	webView.loadDataWithBaseURL(u, s, "text/html", "utf-8", "");
    }

    /**
     * selected true forces a reload even when loaded; it is also how highlights are removed, since
     * the page is re-rendered from content. Exceptions are swallowed.
     */
    public void reload(boolean selected) {
		
		if (!loaded || selected) {
		
			if (!host.loadingPage) return;
			
			if (content == null) {
				loadThread = new LoadThread();
				loadThread.start();
			} else try {
				
				if (webView == null) setupWebView();
				
				loaded = true;
				float f = 1;
				if (dictItem.parent != null)
					f = host.getDictManager().getWebScale(dictItem.parent.getDictIndex());
				webView.setInitialScale((int)(getResources().getDisplayMetrics().density * fontSize * f));
				String s = content;
				
				switch (contentType) {
					case 1:
						s = PinyinInitialsUtil.convert(s, true, false);
						break;
					case 2:
						s = PinyinUtil.convert(s, true, false);
						break;
					case 4:
						s = PinyinInitialsUtil.convert(s, true, true);
						break;
					case 5:
						s = PinyinUtil.convert(s, true, true);
						break;
				}
				
				String u = dictItem.parent != null ? dictItem.parent.getFileUrl() : "";
				webView.loadDataWithBaseURL(u, s, "text/html", "utf-8", "");
				nextHandler.sendEmptyMessageDelayed(0, 500);
				
			} catch (Exception ex) {}
		}
    }
    
    /**
     * Makes this view the static activeView and starts the shared action mode once; it does
     * nothing unless the activity is in page mode 1.
     */
    private void openSearch(String line, boolean focus) {
    	
    	InputMethodManager imm = null;
		activeView = this;
		
    	if (host.isMainMode()) {
    		if (mainActivity.getCurrentMode() != 1) return;
			mainActivity.hideToolbar();
			if (actionMode == null)
				actionMode = mainActivity.startSupportActionMode(actionCallback);
			if (focus) imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	} else {
    		if (floatActivity.getPageMode() != 1) return;
    		if (actionMode == null)
    			actionMode = floatActivity.startSupportActionMode(actionCallback);
    		if (focus) imm = (InputMethodManager)floatActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	}
		
		if (focus && imm != null) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		if (searchEdit != null)
			searchEdit.setText(line);
    }
    
    private boolean isWordChar(char c) {
    	return ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c == '\'') ||
    			((c > '\u00c8') && (c < '\u012c')) || (wordChars.indexOf(c) >= 0));
    }
    
    static String wordChars = "\u00c0\u00c1\u1ea2\u00c3\u1ea0\u00e0\u00e1\u1ea3\u00e3\u1ea1\u0102\u1eb0\u1eae\u1eb2\u1eb4\u1eb6\u0103\u1eb1\u1eaf\u1eb3\u1eb5\u1eb7\u00c2\u1ea6\u1ea4\u1ea8\u1eaa\u1eac\u00e2\u1ea7\u1ea5\u1ea9\u1eab\u1ead\u0110\u0111" +
    		"\u00c8\u00c9\u1eba\u1ebc\u1eb8\u00e8\u00e9\u1ebb\u1ebd\u1eb9\u00ca\u1ec0\u1ebe\u1ec2\u1ec4\u1ec6\u00ea\u1ec1\u1ebf\u1ec3\u1ec5\u1ec7\u00cc\u00cd\u1ec8\u0128\u1eca\u00ec\u00ed\u1ec9\u0129\u1ecb\u00d2\u00d3\u1ece\u00d5\u1ecc\u00f2\u00f3\u1ecf\u00f5\u1ecd\u00d4\u1ed2\u1ed0\u1ed4\u1ed6\u1ed8\u00f4\u1ed3\u1ed1\u1ed5\u1ed7\u1ed9\u01a0\u1edc\u1eda\u1ede\u1ee0\u1ee2" +
    		"\u01a1\u1edd\u1edb\u1edf\u1ee1\u1ee3\u00d9\u00da\u1ee6\u0168\u1ee4\u00f9\u00fa\u1ee7\u0169\u1ee5\u01af\u1eea\u1ee8\u1eec\u1eee\u1ef0\u01b0\u1eeb\u1ee9\u1eed\u1eef\u1ef1\u1ef2\u00dd\u1ef6\u1ef8\u1ef4\u1ef3\u00fd\u1ef7\u1ef9\u1ef5\u00e7\u0153\u00e6\u00ef\u00eb\u00ee\u00f6\u00fc\u00fb\u00e4\u00df'\u2019\u00f1\u00e1\u00c7\u0152\u00c6\u00c0\u00cf\u00c9\u00cb\u00ce\u00d6\u00dc\u00db\u00c4\u00d1\u00c1";
    
    private static ImageButton clearButton;

    TextWatcher searchWatcher = null;
    
    
    private static EditText searchEdit = null;
	private static TextView countView = null;
	private static int matchIndex = 0, matchCount = 0;
	private GestureDetector gestureDetector = null;
	private static MainActivity mainActivity = null;
	private static FloatActivity floatActivity = null;
	private static DictView activeView = null;
	
	/**
	 * arg1 1 opens the search bar with pendingFind; arg1 2 runs the JavaScript URL in msg.obj.
	 */
	private Handler highlightHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (webView == null) return;
			switch (msg.arg1) {
			case 1:
				openSearch(pendingFind, false);
				break;
			case 2:
				if (webView != null)
					webView.loadUrl((String)msg.obj);
			}
		}
	};
	
	private static View.OnClickListener navClickListener = null;
	private static View.OnLongClickListener navLongClickListener = null;

	private long lastAlertTime = 0;
	
	private void showInActivity() {
		if (host.isMainMode()) {
			mainActivity.showSelectText(content, backColor);
		} else if (floatActivity != null) {
			floatActivity.showSearchResult(content, backColor);
		}
	}
	
	private void speakText() {
		// The same action toggles speech: while speaking it only stops.
		if (host.isSpeaking()) {
			host.stopTts();
			return;
		}
		// Drops everything before "<body": "</style>" is 8 chars long, so i + 8 lands on it, and
		// the rest is reduced to plain text for speech.
		String text = content;
    	int i = text.indexOf("</style><body");
    	if (i > 0) {
    		i = i + 8;
    		text = text.substring(i);
    	}
    	text = Html.fromHtml(text).toString();
    	host.speak(text, true);
	}
	
	private void showColorPicker() {
		ColorPickerDialog.ColorPickListener listener = new ColorPickerDialog.ColorPickListener() {
			@Override
			public void onColorPicked(int color) {
				if (MainApp.plainTitle) {
					// In plain-title mode the picked color becomes the shared title color for
					// every view, with light and dark variants derived from it.
					MainApp.singleColor = nightColor = color;
					MainApp.textColorLight = MainApp.adjustColor(nightColor, 1);
					MainApp.textColorDark = MainApp.adjustColor(nightColor, 2);
					background.setStroke(1, MainApp.textColorLight);
					background.setColor(MainApp.singleColor);
					int mask = colorForMode(colorMode);
					titleView.setTextColor(MainApp.textColorDark & mask);
				} else {
					// Otherwise the color is stored on this dictionary's item and only this view
					// is re-themed.
					dictItem.level = color;
					applyTheme(color, null, colorMode);
				}
			}
		};
		int color = dictItem.level;
		if (MainApp.plainTitle) {
			color = MainApp.singleColor;
		}
		ColorPickerDialog colorPicker = new ColorPickerDialog(getContext(), color);
		if (!MainApp.plainTitle) {
			colorPicker.setColors(MainApp.showBorder ? 0xff000000 : 0xff565757, 
						  0x60ffffff);
		}
		colorPicker.setColorPickListener(listener);
		colorPicker.show();
	}

	private void shareContent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		String title = getResources().getString(R.string.dialog_share_title);
    	String text = content;
    	int i = text.indexOf("</style><body");
    	if (i > 0) {
    		i = i + 8;
    		text = text.substring(i);
    	}
    	// Shares the plain text of the page body, with the current query as subject.
    	text = Html.fromHtml(text).toString();
    	intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, host.getCurrentQuery());
		intent.putExtra(Intent.EXTRA_TEXT, text);
    	if (host.isMainMode() && mainActivity != null) {
	        mainActivity.startActivity(Intent.createChooser(intent, title));
    	} else if (floatActivity != null) {
			floatActivity.startActivity(Intent.createChooser(intent, title));
    	}
	}
	
	private ActionMode.Callback actionCallback = new ActionMode.Callback() {

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			InputMethodManager imm = null;
			if (host.isMainMode()) {
				host.getMainActivity().updateToolbarVisibility();
				imm = (InputMethodManager) host.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				host.getMainActivity().setStatusBarPadding(host.getMainActivity().isFullscreen(), host.getMainActivity().getStatusBarHeight());
			} else {
				imm = (InputMethodManager) floatActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			}
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			actionMode = null;
			activeView.pendingFind = null;
			activeView.reload(true);
			activeView = null;
			searchEdit = null;
			countView = null;
			matchIndex = 0;
			host.restoreScrollIfNeeded(false);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			View view = LayoutInflater.from(context).inflate(R.layout.item_page_search, null);
			mode.setCustomView(view);
			if (host.isMainMode()) mainActivity.setStatusBarPadding(mainActivity.isFullscreen(), 0);
			searchEdit = (EditText)view.findViewById(R.id.editText1);
			countView = (TextView)view.findViewById(R.id.textView1);
			clearButton = (ImageButton)view.findViewById(R.id.imagebutton_delete);
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchEdit.setText("");
				}
			});
			if (searchWatcher == null)
				searchWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
						highlightMatches(s.toString());
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
					@Override
					public void afterTextChanged(Editable s) {
					}
				};
			// The nav listeners are static and built once, so host and scrollOnHighlight inside
			// them belong to the DictView that first created them.
			if (navClickListener == null) {
				navClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.imagebutton_up:
							// Stepping past the first match moves to the previous view, reloading
							// the current one to clear highlights; -1 tells the "$" handler to
							// select that view's last match.
							matchIndex--;
							if (matchIndex < 0) {
								DictView next = host.prevWebItem(activeView);
								if (next != activeView) {
									activeView.reload(true);
									activeView = next;
									matchIndex = -1;
									highlightMatches(searchEdit.getText().toString());
									return;
								} else
									matchIndex = 0;
							}
							break;
						case R.id.imagebutton_down:
							// Stepping past the last match moves to the next view and starts at
							// its first match; with no other view the index stays at the last
							// match.
							matchIndex++;
							if (matchIndex >= matchCount) {
								DictView next = host.nextWebItem(activeView);
								if (next != activeView) {
									activeView.reload(true);
									activeView = next;
									matchIndex = 0;
									highlightMatches(searchEdit.getText().toString());
									return;
								} else
									matchIndex = matchCount - 1;
							}
							break;
						}
						if (countView != null)
							countView.setText((matchIndex + 1) + "/" + matchCount);
						scrollOnHighlight = false;
						if (activeView != null && activeView.getWebView() != null)
							activeView.getWebView().loadUrl("javascript:sethighlight("
							+ String.valueOf(matchIndex) + ")");
					}
				};
			}
			if (navLongClickListener == null) {
				navLongClickListener = new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// A long press skips to the adjacent view entirely; with no other view it
						// does nothing.
						switch (v.getId()) {
						case R.id.imagebutton_up:
							DictView prev = host.prevWebItem(activeView);
							if (prev != activeView) {
								activeView.reload(true);
								activeView = prev;
							} else
								return true;
							matchIndex = -1;
							break;
						case R.id.imagebutton_down:
							DictView next = host.nextWebItem(activeView);
							if (next != activeView) {
								activeView.reload(true);
								activeView = next;
							} else
								return true;
							matchIndex = 0;
							break;
						default:
							return true;
						}
						highlightMatches(searchEdit.getText().toString());
						return true;
					}
				};
			}
			searchEdit.addTextChangedListener(searchWatcher);
			View button = view.findViewById(R.id.imagebutton_up);
            button.setOnClickListener(navClickListener);
            button.setOnLongClickListener(navLongClickListener);
            button = view.findViewById(R.id.imagebutton_down);
            button.setOnClickListener(navClickListener);
            button.setOnLongClickListener(navLongClickListener);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	};

	/**
	 * Alpha mask for title text per mode; 0 and unknown modes give opaque white.
	 */
	private int colorForMode(int mode) {
		switch (mode) {
		case 1:
			return 0x50ffffff;
		case 2:
			return 0x60ffffff;
		case 3:
			return 0xb0ffffff;
		case 4:
			return 0xa0ffffff;
		}
		return 0xffffffff;
	}

	/**
	 * Opens only when not pinching, the page finished, and the touch began on content; clearing
	 * touching limits each touch to one menu.
	 */
	private void showMenu() {
		
		if (zooming) return;
		
		if (!pageFinished) return;

		if (!touching) return;

		touching = false;
		if (actionMenu == null) {
			int[] icons = new int[]{ R.drawable.menu_chs, R.drawable.menu_chs, R.drawable.menu_cht, R.drawable.menu_cht,
					R.drawable.menu_sel, R.drawable.menu_share, R.drawable.menu_speak, R.drawable.menu_search };
			// Menu indices: 0-1 PinyinInitialsUtil, 2-3 PinyinUtil (false/true flag), 4 full-text
			// view, 5 share, 6 speak, 7 find in page.
			actionMenu = new ToolbarPopup(context, MainApp.getInstance().webMenuLabels, 
					icons, new ValueCallback() {
						@Override
						public void onValue(int selectedIndex) {
							switch (selectedIndex) {
							case 0:
								loadAsSimplified(false);
								return;
							case 1:
								loadAsSimplified(true);
								return;
							case 2:
								loadAsTraditional(false);
								return;
							case 3:
								loadAsTraditional(true);
								return;
							case 4:
								showInActivity();
								return;
					        case 5:
				        		shareContent();
				        		return;
					        case 6:
				        		speakText();
				        		return;
							case 7:
								openSearch(null, true);
								return;
							default:
								return;
							}
						}
					});
		}
		actionMenu.show(this, true,
				0, Gravity.CENTER, 0, 0);
	}
	
	GradientDrawable background = null;
	private float cornerRadius;
	
    /**
     * With a border the content area's own background drawable is recolored; otherwise the main
     * activity's list background is set.
     */
    public void setBackColor(int color) {
    	if (color == backColor) return;
    	backColor = color;
		if (webView != null)
			webView.setBackgroundColor(backColor);
		if (MainApp.plainTitle || !MainApp.showBorder) {
			if (mainActivity != null)
				mainActivity.setListBackgroundColor(backColor);
		} else
			((GradientDrawable)contentLayout.getBackground()).setColor(backColor);
    }
    
    /**
     * Before the page finishes the text is stored and applied from onPageFinished through
     * highlightHandler.
     */
    public void setFindAtLoaded(String pendingFind) {
    	if (!pageFinished) {
    		this.pendingFind = pendingFind;
        	return;
		}
    	openSearch(pendingFind, true);
    }
    
    /**
     * Takes effect on the next load, as the initial scale is computed there.
     */
    public void setFontSize(int fontSize) {
    	if ((fontSize >= 60) && (fontSize != this.fontSize)) {
    		this.fontSize = fontSize;
    	}
    }

    /**
     * Chains loading: dv loads now if this page is done, otherwise after it finishes or after
     * NextHandler's 500 ms fallback.
     */
    public void setNextContentStringByLoaded(DictView dv) {
    	if (pageFinished) {
    		dv.reload(false);
    	} else {
    		nextView = dv;
    	}
    }
	
	@Override
	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// Counts resizes; title clicks and long presses reset it, as does the pre-KitKat cut-off
		// below.
		sizeChangeCount++;
        
		// Within 3 seconds of markShown, once taller than the title plus radius and 10 px, the
		// view is scrolled into place; otherwise growth of a view above the visible point shifts
		// the host scroll by h - oldh (200 → 500 scrolls by 300).
		if (recentlyShown && h > titleLayout.getHeight() + cornerRadius + 10 &&
			System.currentTimeMillis() - lastShowTime < 3000) {
			host.scrollToItem(this, false);
		} else if (host.isBelowItem(this, getHeight() + oldh - h)) {
			host.scrollToPosition(host.getScrollY() + h - oldh);
		}
		
		// Inside the 5-second window after load or touch, resizes sync the scroll at once instead
		// of the delayed message 200.
		long l = System.currentTimeMillis() - lastTouchTime;
		if (l > 0 && l < 5000) {
			loadHandler.removeMessages(200);
			if (h > oldh || (h < oldh && h > titleLayout.getHeight() + cornerRadius))
				host.syncScrollTo(this);
			// Below API 19, more than 30 resizes in the window stop the adjusting and force a
			// reload.
			if (sizeChangeCount > 30 && Build.VERSION.SDK_INT < 19) {
				// stop adjusting
				lastTouchTime = -1;
				sizeChangeCount = 0;
				pageFinished = false;
				reload(true);
			}
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touching = false;
		if (gestureDetector == null) return true;
		return gestureDetector.onTouchEvent(event);
	}
	
	@TargetApi(12)
	private void setupWebView() {
		
		webView = new WebView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		webView.setLayoutParams(lp);
		contentLayout.addView(webView);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(viewClient);
        webView.setWebChromeClient(chromeClient);
        webView.setBackgroundColor(backColor);
        
		webView.setOnTouchListener(zoomTouchListener);
		
		if (Build.VERSION.SDK_INT >= 12) {
	        webView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
	            @Override
	            public boolean onGenericMotion(View v, MotionEvent event) {
					// Mouse-wheel steps scroll the host by 20 dp; an up step is skipped entirely
					// when it would pass the top.
					int delta = (int)
							(getContext().getResources().getDisplayMetrics().density * 20);
	                if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_POINTER)) {
	                    switch (event.getAction()) {
	                        case MotionEvent.ACTION_SCROLL:
	                        	if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
	                        		host.scrollToPosition(host.getScrollY() + delta);
	                        	} else {
	                        		delta = host.getScrollY() - delta;
	                        		if (delta >= 0)
	                        			host.scrollToPosition(delta);
	                        	}
	                            return true;
	                    }
	                }
	                return false;
	            }
	        });
		}
	}
}

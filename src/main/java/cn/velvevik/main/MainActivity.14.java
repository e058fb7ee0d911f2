package cn.velvevik.main;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.IconEntry;
import cn.velvevik.lib.MdictReader;
import cn.velvevik.lib.PinyinInitialsUtil;
import cn.velvevik.lib.PinyinUtil;
import cn.velvevik.lib.StatsPair;
import java.util.List;

public class MainActivity extends AppCompatActivity 
		implements GestureDetector.OnGestureListener{

	private Animation animation;
	private boolean firstLaunch=true;
	private boolean statusFlag;
	private RefreshListView historyListView;
	private LinearLayout contentLayout;
	private LayoutAnimationController layoutAnimation;
	public EditText searchEdit;
	private ProgressDialog progressDialog;
	private int viewMode=0;
	/**
	 * Index 9 holds the auto-next button.
	 */
	private ImageButton []toolbarButtons=new ImageButton[13];

	private View autoNextView=null;

	public DictResultController dictManager=null;

    boolean inCall=false;
    boolean ignoreTextChange=true;
    public boolean allowAction=true;
    private Toast toast=null;
    public Toaster toaster=null;
	
	/**
	 * 来电响应
	 *	
	 */
	class CallStateListener extends PhoneStateListener {
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	    	// Nothing happens unless inCall is set.
	    	if(inCall){
		        switch (state) {  
		            case TelephonyManager.CALL_STATE_IDLE://无任何状态时  
		    			// When the call ends, auto-next restarts at its wait-for-audio step.
		    			if (autoNextHandler != null) {
		    				Message message=new Message();
		    				message.what=0;
		    				message.arg1=1;
		    				autoNextHandler.sendMessage(message);
		    			}
						break;
		            case TelephonyManager.CALL_STATE_RINGING://来电铃响时  
		    			// Ringing cancels every pending auto-next step, since they are all sent
		    			// with what 0.
		    			if (autoNextHandler != null) autoNextHandler.removeMessages(0);
		                dictManager.stopAudio();
		                break;  
		            default:  
		                break;  
		        }
	    	}
	        super.onCallStateChanged(state, incomingNumber);  
	    }
	}

	/**
	 *  在选中的词典中按通配符搜索词条的线程
	 */
	public class SearchThread2 extends Thread {
		List<IconEntry> items;
		int matchedItemCount;
		private String []keywordParts;
		private boolean firstPartValid;
		private String [] fallbackParts;
		private boolean fallbackValid;
		private String [] altParts;
		private boolean altValid;
		int foundCount;
		private String displayText;
		/**
		 * This is set from another thread to cancel the search. Every loop checks it between
		 * entries.
		 */
		public volatile boolean stopped=false;
		private String keyword=null;
		private String fallbackKeyword=null;
		private String altKeyword=null;
		long startTime=0;
		int totalLimit;
		int passLimit;
		int	passIndex;

		private void scanDictionary(int sortOrder,boolean isPrefix,
					String first, String[] firstParts,
					String second, String[] secondParts,
					String third, String[] thirdParts
					){
			try {
				MdictReader dictionary = dictManager.getDictManager().getDictionary(sortOrder);
				StatsPair statsPair = new StatsPair();
				if (dictionary != null) {
					long dictKeyCount = dictionary.getKeyCount();
					long totalBlocks = dictionary.getKeyBlockCount();

					int requiredMatchCount=firstParts.length;
					// A trailing "*" adds an empty last part, because split drops trailing empty
					// strings. For example, "ab*c*" gives the parts "ab" and "c" but three slots,
					// so "c" is no longer the part that must end the key.
					if(first.endsWith("*")){
						requiredMatchCount++;
					}
					byte [][]keyBytes=new byte[requiredMatchCount][];
					for(int ki=0;ki<firstParts.length;ki++){
						keyBytes[ki] = MdictReader.encodeText(firstParts[ki],dictionary.getEncoding(),true);
						// A part that cannot be encoded in this dictionary's encoding skips the
						// whole dictionary.
						if(keyBytes[ki]==null) return;
					}
					if(requiredMatchCount>firstParts.length){
						keyBytes[firstParts.length]=new byte[0];
					}

					byte [][]secondBytes = null;
					if(secondParts!=null&&second!=null){
						requiredMatchCount=secondParts.length;
						if(second.endsWith("*")){
							requiredMatchCount++;
						}
						secondBytes=new byte[requiredMatchCount][];
						for(int ki=0;ki<secondParts.length;ki++){
							secondBytes[ki] = MdictReader.encodeText(secondParts[ki],dictionary.getEncoding(),true);
							if(secondBytes[ki]==null) return;
						}
						if(requiredMatchCount>secondParts.length){
							secondBytes[secondParts.length]=new byte[0];
						}
					}

					byte [][]thirdBytes = null;
					if(thirdParts!=null&&third!=null){
						requiredMatchCount=thirdParts.length;
						if(third.endsWith("*")){
							requiredMatchCount++;
						}
						thirdBytes=new byte[requiredMatchCount][];
						for(int ki=0;ki<thirdParts.length;ki++){
							thirdBytes[ki] = MdictReader.encodeText(thirdParts[ki],dictionary.getEncoding(),true);
							if(thirdBytes[ki]==null) return;
						}
						if(requiredMatchCount>thirdParts.length){
							thirdBytes[thirdParts.length]=new byte[0];
						}
					}

					if(matchedItemCount>1){
						displayText=dictManager.getDictManager().getDictionaryName(sortOrder,false)+"("+passIndex+"/"+matchedItemCount+")";
						passIndex++;
					}else{
						displayText=dictManager.getDictManager().getDictionaryName(sortOrder,false);
					}

					// Progress is reported about a hundred times per dictionary. With 250 blocks a
					// report goes out every 2nd block. Fewer than 100 blocks give 0, which is
					// raised to 1 so every block reports and ki % blockNum does not divide by
					// zero.
					long blockNum = totalBlocks / 100;//分段
					if(blockNum==0) blockNum=1;

					Message startMessage = new Message();
					startMessage.arg1 = 0;
					startMessage.arg2 = (int) dictKeyCount;
					fuzzyWorker.sendMessage(startMessage);

					boolean boundarySearch=false;
                    long searchStartIdx = 0;
                    long skippedCount = 0;
					int matchLength = 1;
					// With a fixed leading character, scanning starts at the block found for that
					// character instead of block 0.
					if (isPrefix) {
						String searchChar = firstParts[0].substring(0, 1);
						byte []singleKey = MdictReader.encodeText(searchChar,dictionary.getEncoding(),true);
						if(singleKey==null) return;
						matchLength = singleKey.length;
						searchStartIdx = dictionary.findKeyIndexFor(searchChar, singleKey);
						skippedCount = dictionary.sumKeySizes(searchStartIdx);
						if (searchStartIdx < 0) return;
						boundarySearch = true;
					}

                    int lastMatches=0;
                    int matches=0;
                    boolean hasPrefix = false;
                    for (long ki= searchStartIdx; ki<totalBlocks && !stopped;ki++) {
						int searchIdx=0;
                        long searchCount=dictionary.countEntriesFrom(ki);
						if(searchCount>0)
                        for (int ei = 0; ei < searchCount && !stopped; ei++) {
                            // The last argument is true only for a single-part pattern, so the key
                            // must end where that part ends unless a wildcard follows it.
                            int matchIdx=dictionary.compareKeyAt(ei,keyBytes[0],keyBytes.length==1);
                            if(matchIdx<0){
                                // The second pattern is tried only when the first one fails. The
                                // third is tried only when there is no second pattern at all.
                                if(secondBytes!=null){
                                    int matchIdx2 = dictionary.compareKeyAt(ei, secondBytes[0], secondBytes.length == 1);
                                    if (matchIdx2 >= 0) {
                                        boolean matches2 = true;
                                        for (int mi2 = 1; mi2 < secondBytes.length; mi2++) {
                                            matchIdx2 = dictionary.findKeyIndexFrom(ei, matchIdx2, secondBytes[mi2], mi2 + 1 == secondBytes.length);
                                            if (matchIdx2 < 0) {
                                                matches2 = false;
                                                break;
                                            }
                                        }
                                        if (matches2) {//secondBytes matches
                                            String itemKey = dictionary.getKeyAtIndex(ei, statsPair);
                                            if (itemKey != null) {
                                                // The list position is the number of keys in earlier
                                                // blocks plus the offset within this block. With 300
                                                // keys before and offset 7, it is 307.
                                                dictManager.addGroupItem(itemKey, skippedCount+searchIdx, sortOrder, foundCount == 0);
	                                            matches++;
	                                            foundCount++;
	                                            // totalLimit caps results across the whole run and
	                                            // also ends the dictionary loop in run(). passLimit
	                                            // caps only this call, since matches starts at zero
	                                            // for each call.
	                                            if (totalLimit > 0 && foundCount >= totalLimit) {
	                                                stopped = true;
                                                    return;
	                                            }
	                                            if (passLimit > 0 && matches >= passLimit) {
                                                    return;
	                                            }
                                            }
                                        }
                                    }
                                }else if(thirdBytes!=null){
	                                {
	                                    int matchIdx3 = dictionary.compareKeyAt(ei, thirdBytes[0], thirdBytes.length == 1);
	                                    if (matchIdx3 >= 0) {
	                                        boolean matches3 = true;
	                                        for (int mi3 = 1; mi3 < thirdBytes.length; mi3++) {
	                                            matchIdx3 = dictionary.findKeyIndexFrom(ei, matchIdx3, thirdBytes[mi3], mi3 + 1 == thirdBytes.length);
	                                            if (matchIdx3 < 0) {
                                                    matches3 = false;
	                                                break;
	                                            }
	                                        }
	                                        if (matches3) {//thirdBytes matches
	                                            String itemKey = dictionary.getKeyAtIndex(ei, statsPair);
	                                            if (itemKey != null) {
	                                                dictManager.addGroupItem(itemKey, skippedCount+searchIdx, sortOrder, foundCount == 0);
	                                                matches++;
	                                                foundCount++;
	                                                if (totalLimit > 0 && foundCount >= totalLimit) {
	                                                    stopped = true;
                                                        return;
	                                                }
	                                                if (passLimit > 0 && matches >= passLimit) {
                                                        return;
	                                                }
	                                            }
	                                        }
	                                    }
	                                }
                                }else if(matchIdx!=-1000){
                                    // This branch is reached only for negative results other than
                                    // -1000 when there are no alternate patterns. The second test
                                    // below can only hold when matchIdx equals -matchLength.
                                    int negLength = -matchLength;
                                    if(matchIdx<negLength){
                                        // This sets hasPrefix, which the early stop below requires
                                        // before it ends a prefix scan.
                                        hasPrefix=true;
                                    }else if(matchIdx<=negLength&&hasPrefix&&boundarySearch){
                                        // 已越过前缀范围
                                        return;
                                    }
                                }
                            }else{
                                int matchIdx2 = matchIdx;
                                boolean matches2 = true;
                                for (int mi2 = 1; mi2 < keyBytes.length; mi2++) {
                                    matchIdx2 = dictionary.findKeyIndexFrom(ei, matchIdx2, keyBytes[mi2], mi2 + 1 == keyBytes.length);
                                    if (matchIdx2 < 0) {
                                        matches2 = false;
                                        break;
                                    }
                                }
                                if (matches2) {//firstBytes matches
                                    String itemKey = dictionary.getKeyAtIndex(ei, statsPair);
                                    if (itemKey != null) {
                                        dictManager.addGroupItem(itemKey, skippedCount + searchIdx, sortOrder, foundCount == 0);
                                        matches++;
                                        foundCount++;
                                        if (totalLimit > 0 && foundCount >= totalLimit) {
                                            stopped = true;
                                            return;
                                        }
                                        if (passLimit > 0 && matches >= passLimit) {
                                            return;
                                        }
                                    }
                                    hasPrefix=true;
                                }
                            }

                            searchIdx++;
                        }

						if (ki % blockNum == 0) {
						Message message = new Message();
						// what carries the running total only when matches were added since the
						// last report. A value of 0 tells the handler to leave the dialog text as
						// it is.
						message.what = lastMatches!=matches ? foundCount : 0;
						message.arg1 = 1;
						message.arg2 = (int)(skippedCount+searchIdx);
						fuzzyWorker.sendMessage(message);
						lastMatches=matches;
						}
                        skippedCount += dictionary.getKeySize((int) ki);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public int getFoundCount(){
			return foundCount;
		}

		public void prepare(String word,List<IconEntry> items,int passLimit,int totalLimit) {

			// A langTrans above 3 passes true as the third argument to both converters, and 1 to 3
			// passes false. At 0 or below, both alternates stay null.
			if (MainApp.langTrans > 3){
				fallbackKeyword = PinyinUtil.convert(word, false, true);
				altKeyword=PinyinInitialsUtil.convert(word, false, true);
			}else if (MainApp.langTrans > 0){
				fallbackKeyword = PinyinUtil.convert(word, false, false);
				altKeyword=PinyinInitialsUtil.convert(word,false,false);
			}

			// An alternate identical to the word is dropped so the same pattern is not scanned
			// twice.
			if(word.equals(fallbackKeyword)){
				fallbackKeyword=null;
				fallbackValid=false;
			}else if(fallbackKeyword!=null){
				fallbackParts = fallbackKeyword.split("\\*");
				if (fallbackParts[0].length() > 0 && fallbackParts[0].charAt(0) != '?') fallbackValid=true;
				else fallbackValid=false;
			}

			if(word.equals(altKeyword)){
				altKeyword=null;
				altValid=false;
			}else if(altKeyword!=null){
				altParts = altKeyword.split("\\*");
				if (altParts[0].length() > 0 && altParts[0].charAt(0) != '?') altValid=true;
				else altValid=false;
			}

			this.keyword=word;
			this.keywordParts = keyword.split("\\*");
			// A pattern counts as valid only if it starts with a literal character, not with "*"
			// or "?". Only then can the scan jump to the keys starting with that character.
			if (keywordParts[0].length() > 0 && keywordParts[0].charAt(0) != '?') firstPartValid=true;
            else firstPartValid=false;

			this.items = items;
			this.foundCount = 0;
			this.passIndex=1;
			this.stopped = false;
			this.passLimit=passLimit;
			this.totalLimit=totalLimit;
		}

		public String getKeyword() {
			return keyword;
		}

		public String getDisplayText(){
			return displayText;
		}

		@Override
		public void run() {
			startTime=System.currentTimeMillis();
			{
				// compact is switched off for the scan and back on after it, including when the
				// scan was stopped.
				dictManager.setCompact(false);
						{
							int count = items.size();
							matchedItemCount=0;
							// Selected dictionaries are counted first to feed the "(n/total)"
							// title shown for each scan.
							for (int i = 0; i < count; i++) if(items.get(i).selected) matchedItemCount++;
							for (int i = 0; i < count && !stopped; i++)
								if(items.get(i).selected) {
									// With a literal first character, each pattern gets its own
									// scan and its own jump. Otherwise no jump is possible, so one
									// full scan tests all patterns on each key.
									if(firstPartValid){
										scanDictionary(items.get(i).sortOrder, firstPartValid,keyword, keywordParts,null,null,null,null);
										if (fallbackKeyword != null) {
											scanDictionary(items.get(i).sortOrder, fallbackValid, fallbackKeyword,fallbackParts,null,null,null,null);
										}
										if (altKeyword != null) {
											scanDictionary(items.get(i).sortOrder, altValid, altKeyword,altParts,null,null,null,null);
										}
									}else{
										scanDictionary(items.get(i).sortOrder, firstPartValid,
												keyword, keywordParts,
												fallbackKeyword,fallbackParts,
												altKeyword,altParts);
									}
								}
						}
				dictManager.setCompact(true);
		    }
			// arg1 2 ends the search, and arg2 is the elapsed time in milliseconds.
			Message message = new Message();
			message.arg1 = 2;
			message.arg2 = (int)(System.currentTimeMillis()-startTime);
			fuzzyWorker.sendMessage(message);
		}
	}
	
	public class AutoNextHandler extends Handler {

        /**
         * This is the delay before jumping to the next entry, in milliseconds. The progress bar
         * ticks every 200 ms within it.
         */
        public int intervalMs = 5000;
        public int currentIndex = 0;
		private int elapsedMs =0;
		ProgressBar progressBar = null;

		@Override
		public void handleMessage(Message msg) {
				// Leaving view mode 1 ends auto-next: pending steps are dropped, the handler
				// reference is cleared and toolbar button 9 is reset.
				if (viewMode != 1) {
					setAutoNextFloat(false);
					autoNextHandler.removeMessages(0);
					autoNextHandler = null;
					toolbarButtons[9].setImageResource(R.drawable.button_auto_next);
					return;
				}
				// The cases fall through on purpose. Case 1 goes on to 2 once audio has stopped,
				// and case 2 schedules the jump and then runs the first tick of case 3.
				switch (msg.arg1) {
				case 1://waiting for audio
					if (dictManager.isPlayingAudio()){
						Message message=new Message();
						message.what=0;
						message.arg1=1;
						autoNextHandler.sendMessageDelayed(message,200);
						return;
					}
					// 音频已结束，开始计时
					case 2://start progress increasing
						if ( autoNextView != null) {
							progressBar =(ProgressBar) autoNextView.findViewById(R.id.progressBar1);
						}
						elapsedMs=0;

					Message message=new Message();
					message.what=0;
					message.arg1=4;
					autoNextHandler.sendMessageDelayed(message,intervalMs);

					case 3:
							// While audio plays, no further tick is scheduled, but the jump queued
							// in case 2 still fires on time.
							if(progressBar!=null&&!dictManager.isPlayingAudio()) {
						elapsedMs += 200;
						if(elapsedMs>intervalMs) break;
                        // With the default 5000 ms, each 200 ms tick adds 4 percent, reaching 100
                        // after 25 ticks.
                        int progress = elapsedMs * 100 / intervalMs;
                        progressBar.setProgress(progress);
						if(progress>=100) break;
						Message message2=new Message();
						message2.what=0;
						message2.arg1=3;
						autoNextHandler.sendMessageDelayed(message2,200);
							}
						break;
					case 4:
						if(progressBar!=null) progressBar.setProgress(0);
				if(!jumpNext(currentIndex)){
					canJump(currentIndex);
				}
					// Ticks still queued are cleared before the next round starts, and that round
					// begins by waiting for audio again.
					autoNextHandler.removeMessages(0);
				Message message3=new Message();
				message3.what=0;
				message3.arg1=1;
				autoNextHandler.sendMessageDelayed(message3,200);
						break;
					default:
						break;
				}
			}
	}
	
	private class SearchThreadHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1){
			case 0:
				if(progressDialog!=null) {
					progressDialog.setTitle(fuzzySearchThread.getDisplayText());
					progressDialog.setMax(msg.arg2);
					progressDialog.setProgress(0);
				}else if(fuzzyWorker!=null){
					fuzzyWorker.sendMessageDelayed(msg, 200);
				}
				break;
				case 1:
					if(progressDialog!=null) {
						progressDialog.setProgress(msg.arg2);
						// A zero count means no new matches since the last report, so the message
						// text is kept.
						if(msg.what>0) {
							String format = String.format(getResources().getString(R.string.msg_search_found), msg.what);
							progressDialog.setMessage(format);
						}
					}
					break;
			case 2:
				if(progressDialog!=null) {
					progressDialog.dismiss();
					progressDialog=null;
				}
		    	String format=null;
		    	int count=fuzzySearchThread.getFoundCount();
		    	if(count>0){
		    			dictManager.showMultiList(MainApp.listIndex);
			    		historyListView.setLayoutAnimation(layoutAnimation);//启用动画
		    			dictManager.setListMode(false);
		    			// The flag is false only while the found keyword is written back into the
		    			// search box.
		    			ignoreTextChange=false;
		    			searchEdit.setText(fuzzySearchThread.getKeyword());
		    			ignoreTextChange=true;
			    		dictManager.setSortState(true,false,null);
		    			// Over ten seconds, the time is shown in whole seconds; otherwise it has
		    			// two decimals. For example, 12345 ms gives "12" and 3456 ms gives "3.46".
		    			if(msg.arg2>10000){
		    				format = String.format("%d", msg.arg2/1000);
		    			}else{
		    				format = String.format("%.2f", msg.arg2/1000f);
		    			}
		    			format=String.format(MainActivity.this.getResources().getString(R.string.msg_search_over_found),count,format);
		    			toaster.show(format,true);
		    	}else{
		    		dictManager.setSortState(false,false,null);
		    				if(msg.arg2>10000){
		    					format = String.format("%d", msg.arg2/1000);
		    			}else{
		    				format = String.format("%.2f", msg.arg2/1000f);
		    			}
		    			format=String.format(MainActivity.this.getResources().getString(R.string.msg_search_over),format);
		    		toaster.show(format,true);
		    	}
		    	// The thread is cleared last, since the earlier cases read the display text and
		    	// the count from it.
		    	fuzzySearchThread=null;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	private class SearchTaskHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1){
			case 0:
				if(progressDialog!=null) {
					progressDialog.setMax(msg.arg2);
					progressDialog.setTitle((String) msg.obj);
				}else if(searchHandler!=null){
					searchHandler.sendMessageDelayed(msg, 200);
				}
				break;
				case 1:
					if(progressDialog!=null) {
						progressDialog.setProgress(msg.arg2);
						if(msg.what>0) {
							String format = String.format(getResources().getString(R.string.msg_search_found), msg.what);
							progressDialog.setMessage(format);
						}
					}
					break;
			case 2:
				if(progressDialog!=null) {
					progressDialog.dismiss();
					progressDialog=null;
				}
		    	String format=null;
		    	int count=autoScrollThread.getMatchCount();
		    	if(count>0){
	    			dictManager.showMultiList(MainApp.listIndex);
		    		historyListView.setLayoutAnimation(layoutAnimation);//启用动画
	    			dictManager.setListMode(false);
	    			ignoreTextChange=false;
	    			searchEdit.setText(autoScrollThread.getQuery());
	    			ignoreTextChange=true;
		    		// Unlike the wildcard search, this one hands the query to the sort state.
		    		dictManager.setSortState(false,true,autoScrollThread.getQuery());

	    			if(msg.arg2>10000){
	    				format = String.format("%d", msg.arg2/1000);
	    			}else{
	    				format = String.format("%.2f", msg.arg2/1000f);
	    			}
	    			format=String.format(getResources().getString(R.string.msg_search_over_found),count,format);
	    			toaster.show(format,true);
		    	}else{
	    				if(msg.arg2>10000){
	    					format = String.format("%d", msg.arg2/1000);
	    				}else{
	    					format = String.format("%.2f", msg.arg2/1000f);
	    				}
	    			dictManager.setSortState(false,false,null);

	    			format=String.format(getResources().getString(R.string.msg_search_over),format);
		    		toaster.show(format,true);
		    	}
		    	autoScrollThread=null;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
		private SearchThread autoScrollThread=null;
		private SearchThread2 fuzzySearchThread=null;
		private SearchTaskHandler searchHandler=null;
		private SearchThreadHandler fuzzyWorker=null;
        private AutoNextHandler autoNextHandler =null;
}

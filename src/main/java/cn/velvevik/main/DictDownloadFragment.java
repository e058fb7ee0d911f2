/*
 * Shows a catalogue of downloadable dictionary books grouped by category and lets the user filter
 * them or open a download screen for one. A worker thread started in onCreateView fetches the
 * group XML into groups and posts message 0. UpdateHandler then calls renderGroups, which builds
 * one header per group and starts GroupLoadThread to parse the book XML into each group's items.
 * When that finishes it posts message 1, and renderGroupBooks draws the rows. The shared state is
 * groups, query and each item's flags; updateDownloadState later changes the flags and icons in
 * place.
 */
package cn.velvevik.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.HttpFetcher;
import cn.velvevik.lib.ItemState;
import cn.velvevik.lib.PanelState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DictDownloadFragment extends Fragment {

	/**
	 * Shared by getInstance, so every caller gets the same fragment and its loaded groups,
	 * whatever sectionNumber is.
	 */
	private static DictDownloadFragment instance;
	private DictManageActivity activity;
	private LinearLayout container;
	private List<PanelState> groups = new ArrayList<PanelState>();
	private String localeCode;
	private int theme = 1;
	private String query = null;//搜索词
	private boolean useEnglishList = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		activity=(DictManageActivity)getActivity();
		// Theme index read once here and reused by every background and text colour call below.
		theme=MainApp.listIndex;
	}
	
	public static DictDownloadFragment getInstance(int sectionNumber){
	    if(instance ==null){
	        instance=new DictDownloadFragment();
	    }
	    return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v= (ScrollView) inflater.inflate(R.layout.fragment_dict_download, null);
		//网上词典都放到下面这个容器中
		//All on-line dictionaries belongs to this container.
		this.container=(LinearLayout)v.findViewById(R.id.linearLayout1);
		//网络错误提示信息
		//Network error message
		TextView v1=(TextView)v.findViewById(R.id.textView1);
		//获取当前的语言信息(用于从网站上拉取相应的分类列表)
		//Get the locale information, so as to download the
		//correspond book list from website.
		Locale sl=this.getResources().getConfiguration().locale;
		// Language plus country, lowercased in the next step: a zh_CN locale gives "zhCN" and then
		// "zhcn". That turns the file name into downloadUrl+"zhcn_group.xml".
		localeCode=sl.getLanguage()+sl.getCountry();
		localeCode=localeCode.toLowerCase();
		MainApp.applyBackground(theme,v,false);
		
		if(isNetworkConnected())
		{
			new Thread(){
				@Override
				public void run() {
					// The lookup runs only while not offline and still on the default URL. The
					// fetched text is kept only if it starts with "http:", so a failed fetch
					// (null) or other content leaves the URL unchanged.
					if(!MainApp.offline && MainApp.downloadUrl.equals(MainApp.defaultUrl))
					{//获取真实的网址
						String u="http://download.example/dict/url.txt";
						HttpFetcher fatch=new HttpFetcher();
						String url=fatch.fetchText(u);
						if(url!=null && url.startsWith("http:"))
							MainApp.downloadUrl=url;
					}
					// loadGroups clears groups first, so the count returned here reflects only
					// this file; zero means nothing was parsed or the fetch failed.
					int cc=loadGroups(MainApp.downloadUrl+localeCode+"_group.xml");
					if(cc<=0)
					{
						// Remembered so that renderGroups later asks for en_list.xml instead of
						// the locale's list, keeping groups and books from the same language.
						useEnglishList=true;//使用英语
						cc=loadGroups(MainApp.downloadUrl+"en_group.xml");
						if(cc<=0 && !MainApp.downloadUrl.equals(MainApp.defaultUrl)) //如果下载指定的网址出错而且不是默认值
						{
							// A non-default URL that yields no groups even in English is dropped.
							// Setting offline means later runs skip the URL lookup.
							MainApp.downloadUrl=MainApp.defaultUrl;
							MainApp.offline=true;
						}
					}
					// Message 0 is sent even when no groups loaded; renderGroups then returns
					// early on an empty list.
					Message msg=new Message();
					msg.arg1=0;
					handler.sendMessage(msg);
					super.run();
				}
			}.start();
		}else
		{//否则提示
			v1.setText(R.string.download_net_error);
		}
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Search items are added only while the drawer is closed.
		if(!activity.isDrawerOpen())
		{
			inflater.inflate(R.menu.dict_download, menu);
			SearchView searchView=(SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
			// Reset so that a book load finishing later shows the full grouped list rather than a
			// stale filter.
			query=null;
			if(searchView!=null)
			{
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String text) {
						return true;
					}

					@Override
					public boolean onQueryTextChange(String text) {
						//按搜索词过滤书籍
						//Filter the books by the search text.
						query=text;
						// With an empty query, renderGroups rebuilds the group headers and starts
						// a fresh book load. Each group's rows are then drawn again, and a
						// non-empty query puts the matching rows straight into the top-level
						// container.
						container.removeAllViews();
						if(query.length()==0)
							renderGroups();
						int count=groups.size();
						for(int i=0;i<count;i++)
							renderGroupBooks(groups.get(i), text);
						return true;
					}
				});
			}
		}
	}
	
	//判断当前是否有网络
	//Whether the device has a valid network connection
	private boolean isNetworkConnected(){
        ConnectivityManager connectivity = (ConnectivityManager)getActivity().getSystemService(
		        Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as not connected.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
	}
	
	/**
	 * The extras ID, STAT and URL carry the book's index, its current flags and its path text for
	 * BookDownActivity.
	 */
	private void startBookDownload(int bid,int stat,String url)
	{
		Intent intent=new Intent(getActivity(),BookDownActivity.class);
		intent.putExtra("ID", bid);
		intent.putExtra("STAT", stat);
		intent.putExtra("URL", url);
		this.startActivity(intent);
	}
	
	@SuppressLint("InflateParams")
	private void renderGroupBooks(PanelState group, String query){
		try
		{
	        FragmentActivity thiz = getActivity();
	        // Returns when the fragment is no longer attached, since the inflater needs an
	        // activity.
	        if (thiz == null) return;
	        LayoutInflater inflater = LayoutInflater.from(thiz);
	        int count = group.items.size();
	        boolean showall = (query == null || query.length() == 0);
	        group.container.removeAllViews();
	        for (int i = 0; i < count; i++)
	        {
	        	ItemState item = group.items.get(i);
	        	if(!showall && item.subtitle.indexOf(query)<0)
	        	{
	    	    	// A cleared view tells updateDownloadState there is no icon to change for this
	    	    	// item.
	    	    	item.view = null;
	        		continue;
	        	}
	    	    LinearLayout view = (LinearLayout) inflater.inflate(R.layout.item_download_book, null);
	    	    TextView dictName = (TextView) view.findViewById(R.id.textView1);
	    	    ImageView dictimg= (ImageView) view.findViewById(R.id.imageView1);
	    	    item.view = view;
	    	    // Flags 2 and 1 pick download_over and download_loading; any other value keeps the
	    	    // layout's own image.
	    	    if(item.flags==2)
	    	    	dictimg.setImageResource(R.drawable.download_over);
	    	    else if(item.flags==1)
	    	    	dictimg.setImageResource(R.drawable.download_loading);
	    	    dictName.setText(item.subtitle);
	    	    MainApp.applyBackground(theme,view,true);
	    	    dictName.setTextColor(MainApp.getItemTitleColor(theme));
	    	    if(showall)
	    	    	group.container.addView(view);
	    	    else
	    	    	container.addView(view);
	    	    view.setOnClickListener(new BookClickListener(item));
	        }
		}catch(Exception e)
		{
		}
	}
	
	/**
	 * Runs loadBooks off the UI thread, then posts message 1 so the rows are drawn on the
	 * handler's thread.
	 */
	private class GroupLoadThread extends Thread
	{
		String path;
		public GroupLoadThread(String url)
		{
			path=url;
		}
		
		@Override
		public void run() {
			loadBooks(path);
			Message msg=new Message();
			msg.arg1=1;
			handler.sendMessage(msg);
			super.run();
		}
	}
	
	/**
	 * Type selects the folder: 0 mdx, 1 sound, 2 theme, 3 font. Any other type leaves path null.
	 * The file counts as present only when checkFile returns above zero.
	 */
	private boolean hasDictFile(String fileName, int type){
		if(fileName==null) return false;
		String path=null;
		if(type==0)
			path=MainApp.getHelper().getDictManager().getMdxDir()+fileName;
		else if(type==1)
			path=MainApp.getHelper().getDictManager().getSoundDir()+fileName;
		else if(type==2)
			path=MainApp.getHelper().getDictManager().getThemeDir()+fileName;
		else if(type==3)
			path=MainApp.getHelper().getDictManager().getFontDir()+fileName;
		return DictManager.checkFile(path,false,false)>0;
	}
	//获取网络上的分类列表
	//Get a categories list from internet.
	private void renderGroups()
	{
		try
		{
	        FragmentActivity thiz = getActivity();
	        if (thiz == null) return;
	        LayoutInflater inflater = LayoutInflater.from(thiz);
	        int gcount=groups.size();
	        if(gcount==0)
	        {//没有分组信息
				//There is no group info.
	        	return;
	        }
			// Headers are drawn with the activity's list animation.
			container.setLayoutAnimation(activity.listAnimation);
	        for(int i=0;i<gcount;i++)
	        {
	        	// Each group gets a fresh empty list before the book thread starts, so
	        	// addBookToGroup has a list to fill. Books loaded earlier are discarded here.
	        	groups.get(i).items=new ArrayList<ItemState>();
	    	    LinearLayout view = (LinearLayout) inflater.inflate(R.layout.item_download_group, null);
	    	    TextView dictName = (TextView) view.findViewById(R.id.textView1);
	    	    dictName.setText(groups.get(i).title);
	    	    MainApp.applyBackground(theme,view,true);
	    	    dictName.setTextColor(MainApp.getItemTitleColor(theme));
	    	    // Kept so renderGroupBooks can put this group's rows under its header.
	    	    groups.get(i).container=(LinearLayout) view.findViewById(R.id.subLinearLayout);
	    	    container.addView(view);
	    	    view.setOnClickListener(this.toggleListener);
	        }
	        // The book list is fetched only after the headers exist, because books are attached to
	        // groups already in the list.
	        new GroupLoadThread(
					(useEnglishList)?(MainApp.downloadUrl+"en_list.xml"):
						(MainApp.downloadUrl+localeCode+"_list.xml")).start();
		}catch(Exception e)
		{
		}
	}
	
	//读取网络上各个组的信息
	//Read groups information from internet.
	private int loadGroups(String url)
	{
		try
		{
			// The clear happens before the fetch, so an error leaves groups empty or holding only
			// the groups parsed before it.
			this.groups.clear();
			HttpFetcher fatch=new HttpFetcher();
			InputStream is2=fatch.openStream(url);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser=factory.newSAXParser();
			GroupInfoHandler dictHandler=this.new GroupInfoHandler();
			parser.parse(is2, dictHandler);
			is2.close();
		}catch(Exception e){e.printStackTrace();}
		// The count comes from groups rather than the parse result; 0 triggers the English
		// fallback in onCreateView.
		return this.groups.size();
	}
	
	//获取组里面的书籍信息
	//Get the book list in every category.
	private int loadBooks(String url)
	{
		try
		{
			HttpFetcher fatch=new HttpFetcher();
			InputStream is2=fatch.openStream(url);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser=factory.newSAXParser();
			BookInfoHandler dictHandler=this.new BookInfoHandler();
			parser.parse(is2, dictHandler);
			is2.close();
		}catch(Exception e){e.printStackTrace();}
		// Always 1; errors surface only as fewer books in the groups.
		return 1;
	}
	
	/** Renders the groups and their books once they are loaded. */
	class UpdateHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	    	// arg1 0 means the groups loaded and arg1 1 means the books loaded. The books are
	    	// drawn with the current query, so an active filter survives a reload.
	    	switch(msg.arg1)
	    	{
	    	case 0:
	    		container.removeAllViews();
		        renderGroups();
		        break;
	    	case 1:
	            int count2 = groups.size();
	            for(int i=0;i<count2;i++)
	            	renderGroupBooks(groups.get(i), query);
	    		break;
	    	}
	    }
	}
	/**
	 * Handler() binds to the Looper of the thread that builds this fragment, so the messages from
	 * the worker threads are handled there.
	 */
	private Handler handler = new UpdateHandler();
	
	private OnClickListener toggleListener = new OnClickListener() {
	    public void onClick(View v) {
	    	// The sub-container lives inside the clicked header, so each header toggles only its
	    	// own book list.
	    	LinearLayout v1=(LinearLayout)v.findViewById(R.id.subLinearLayout);
	    	if(v1!=null)
	    	{
		    	if(v1.getVisibility()==LinearLayout.GONE)
		    		v1.setVisibility(LinearLayout.VISIBLE);
		    	else
		    		v1.setVisibility(LinearLayout.GONE);
	    	}
	    }
	};
	private class BookClickListener implements OnClickListener {
	    ItemState book;
	    BookClickListener(ItemState item) {
	        book = item;
	    }
	    public void onClick(final View v) {
	    	// Items with index 0 or below, including books whose XML had no id, open nothing.
	    	if(book.index>0){
	    		startBookDownload(book.index, book.flags, book.iconName);
	    	}
	    }
	}
	
	/**
	 * Sets the new flags on every item with this id in all groups, and changes the icon only for
	 * items that currently have a drawn row. Flags 1 and 2 show loading and over; 0 or any other
	 * value shows the plain book icon.
	 */
	public void updateDownloadState(int id,int flags){
		if(groups==null) return;
    	int gcount=groups.size();
    	for(int i=0;i<gcount;i++)
    	{
    		PanelState group=groups.get(i);
    		int count=group.items.size();
    		for(int j=0;j<count;j++)
    		{
    			ItemState item=group.items.get(j);
    			if(item.index==id)
    			{
    				item.flags = flags;
    				if(item.view!=null)
    				{
            	    	ImageView dictimg= (ImageView) item.view.findViewById(R.id.imageView1);
            			int imgid;
            			switch(flags)
            			{
            			case 1:
            				imgid=R.drawable.download_loading;
            				break;
            			case 2:
            				imgid=R.drawable.download_over;
            				break;
            			case 0:
            			default:
            				imgid=R.drawable.download_book;
            				break;
            			}
	            	    dictimg.setImageResource(imgid);
    				}
    			}
    		}
    	}
	}
	
	//Group会包含有book_info的信息并且可以像目录一样打开和关闭显示book_info的信息
	//Group XML handler
	public class GroupInfoHandler extends DefaultHandler {
		String text;
		/**
		 * Non-null only between a group_info start and end tag, so stray id, type or name tags
		 * outside one are ignored.
		 */
		PanelState currentGroup=null;
		
		@Override
		public void startDocument() {
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			//each element's text starts empty; characters may hand it over in several chunks
			text=null;
			// text is reset at every start tag, so an element's text is only what came after its
			// own opening tag.
			if(qName.equals("group_info")){
				//开始处理一个 group_info 对象，初始化一个实例对象
				//A group object begins to be processed, clear tmp info.
				currentGroup=new PanelState();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// A group without a name is dropped. The id is stored in state, which addBookToGroup
			// matches against, and the type in count.
			if(qName.equals("group_info"))
			{
				//结束处理
				//End of this group object.
				if(currentGroup!=null && currentGroup.title!=null)
					groups.add(currentGroup);
				currentGroup=null;
			}
			else if(qName.equals("id"))
			{
				if(currentGroup!=null)
					currentGroup.state=Integer.parseInt(text);
			}
			else if(qName.equals("type"))
			{
				if(currentGroup!=null)
					currentGroup.count=Integer.parseInt(text);
			}
			else if(qName.equals("name"))
			{
				if(currentGroup!=null)
					currentGroup.title=text;
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			//只保留不以制表符、换行符或空字符开头的文本
			//Keep only text that does not start with a tab,
			//a newline or a NUL character.
			if(ch[start]!='\t' && ch[start]!='\n' && ch[start]!='\0')
				text=(text==null?"":text)+new String(ch,start,length);
		}
	}
	
	//Book信息读取动作类
	//Read Book message from XML.
	public class BookInfoHandler extends DefaultHandler {
		ItemState currentBook=null;
		String text;
		/**
		 * Set by any group element and kept across books, so each book goes to the most recent
		 * group value. The value starts at 0.
		 */
		int currentGroup=0;
		
		@Override
		public void startDocument() {
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			text=null;
			if(qName.equals("book_info")){
				//开始处理一个 book_info 对象，初始化一个实例对象
				//A book object begins to be processed, clear tmp info.
				currentBook=new ItemState();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if(qName.equals("book_info"))
			{
				//结束处理
				//End of this book object, add it to list.
				if(currentBook!=null && currentBook.subtitle!=null
						&& currentBook.iconName!=null)
				{//名称、地址为空时不应该添加
					if(currentBook.title==null)
					{//默认标题是文件名加扩展名
						// With no file element, the file name is the name plus an extension by
						// type. For name "Oxford", type 1 gives "Oxford.mdd", type 2 gives
						// "Oxford.zip", and anything else gives "Oxford.mdx".
						switch(currentBook.type)
						{
						case 1:
							currentBook.title=currentBook.subtitle+".mdd";
							break;
						case 2:
							currentBook.title=currentBook.subtitle+".zip";
							break;
						default:
							currentBook.title=currentBook.subtitle+".mdx";
							break;
						}
					}
					// A book whose file already exists in its type's folder starts with flags 2,
					// which shows as downloaded.
					currentBook.flags = hasDictFile(currentBook.title,currentBook.type)?2:0;
					this.addBookToGroup(currentBook, currentGroup);
				}
				currentBook=null;
			}
			else if(qName.equals("group"))
			{
				currentGroup=Integer.parseInt(text);
			}
			else if(qName.equals("id"))
			{
				if(currentBook!=null)
					currentBook.index=Integer.parseInt(text);
			}
			else if(qName.equals("type"))
			{
				if(currentBook!=null)
					currentBook.type=Integer.parseInt(text);
			}
			else if(qName.equals("file"))
			{
				if(currentBook!=null)
					currentBook.title=text;
			}
			else if(qName.equals("name"))
			{
				if(currentBook!=null)
					currentBook.subtitle=text;
			}
			else if(qName.equals("path"))
			{
				if(currentBook!=null)
					currentBook.iconName=text;
			}
		}

		//将BOOK添加到其分类对象中
		//Add a book to its category.
		private void addBookToGroup(ItemState book,int gid)
		{
			// Only the first group whose state equals gid gets the book. A book whose group id
			// matches no group is silently dropped.
			int count=groups.size();
			for(int i=0;i<count;i++)
				if(groups.get(i).state == gid)
				{//添加到gid值对于的分组项目中
					//Add the book to the given category.
					groups.get(i).items.add(book);
					break;
				}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			//只保留不以制表符、换行符或空字符开头的文本
			//Keep only text that does not start with a tab,
			//a newline or a NUL character.
			if(ch[start]!='\t' && ch[start]!='\n' && ch[start]!='\0')
				text=(text==null?"":text)+new String(ch,start,length);
		}
	}
}

/*
 * Pre-encodes the HTML, CSS and JavaScript pieces of a dictionary page as byte arrays in one text
 * encoding, so that callers can copy the public fields straight into page output. The constructor
 * encodes the fixed link markers and tags first. It then fills the adjustable pieces by calling
 * selectScript, setResizeImage and setLineHeight with the current MainApp settings. Each setter
 * re-encodes only its own fields with the stored encoding, so a later change of setting updates
 * just those fields.
 */
package cn.velvevik.lib;

import cn.velvevik.main.MainApp;

/**
 * Holds HTML, CSS and script fragments, pre-encoded in the dictionary's text
 * encoding, that are put together to build a page.
 */
public class HtmlTemplate {

  /**
   * Body font rule with BlueIpa in the font list, which is the family fontFaceBytes declares;
   * setLineHeight rewrites it together with dictFontCss and lineHeightCss.
   */
  public byte[] ipaFontCss;
  /**
   * Begins with an open html tag and an unclosed script element; scriptEnd closes the script.
   */
  public byte[] scriptHtml = null;
  public byte[] lineHeightCss;
  /**
   * Defines resizeImage(), which init() in both page scripts calls on load, so this fragment has
   * to be on the page even when resizing is off.
   */
  public byte[] resizeImageScript;
  public byte[] scriptEnd = null;
  public byte[] dictFontCss;
  public byte[] mddExistSpan = null;
  /**
   * Opens a style element and leaves it open; the default customCss closes it and opens the body,
   * and htmlEnd closes body and html.
   */
  public byte[] styleSheetBytes = null;
  // @font-face css rule for the IPA font
  private static String fontFaceStyle = "@font-face {font-family:BlueIpa; src: url('file:///android_asset/fonts/Ipa.ttf');font-style: normal;font-weight:normal;} ";
  public byte[] fontFaceBytes = null;
  /**
   * Text that follows the style sheet rules; holds "</style><body>" unless setCustomCss replaces
   * it.
   */
  public byte[] customCss = null;
  public byte[] htmlEnd = null;

  // link
  public byte[] entryLink = null;
  public byte[] rcPrefix = null;
  public byte[] soundLink = null;
  public byte[] refPrefix = null;
  public byte[] nclickAttr = null;
  public byte[] linkPrefix = null;
  public byte[] fileLink = null;
  public byte[] httpLink = null;
  public byte[] httpsLink = null;

  public byte[] horizontalRuleHtml;
  public byte[] bodyDivStart;
  public byte[] bodyDivEnd;

  private static String basicScript = "<html><script type=\"text/javascript\">"
      + "function sethighlight(pos){e1=document.getElementsByClassName('highlight1').item(0);if(e1!=null) e1.className='highlight';e1=document.getElementsByClassName('highlight').item(pos);if(e1!=null){ e1.className='highlight1';var t=e1.getBoundingClientRect().top+document.documentElement.scrollTop;alert(t);}}"
      + "function getPosY(e,pos){e1=document.getElementsByName(e).item(pos);if(e1==null){e1=document.getElementById(e);}if(e1==null){e1=document.getElementsByClassName(e).item(pos);}var t=e1.getBoundingClientRect().top+document.documentElement.scrollTop;alert(t);} "
      + "function skipElenent(b){var d=document.elementFromPoint(b.clientX,b.clientY);for(;d!=null;d=d.parentNode){try{if(d.onclick!=null){return true}}catch(c){}try{if($._data(d,\"events\")[\"click\"]){return true}}catch(c){}try{if(d.tagName.toLowerCase()==\"summary\"){return true}else{if(d.tagName.toLowerCase()==\"img\"){if(d.naturalWidth>window.screen.width){alert(d.src)}return true}else{if((d.tagName==\"a\"||d.tagName==\"A\")&&d.href){if(d.href.indexOf(\"entry://\")<0){if(d.href.indexOf(\"/#\")>0){d.href=\"entry://\"+d.hash}}return true}}}}catch(c){}}return false}"
      + "var touchX=0;var touchY=0;var touchTime=0;"
      + "function init(){resizeImage();window.addEventListener(\"touchstart\",function(c){try{var b=c.touches[0];touchX=b.screenX;touchY=b.screenY;touchTime=Date.now()}catch(d){}});window.addEventListener(\"touchend\",function(h){if(Date.now()-touchTime>300){return}try{var f=h.changedTouches[0];var g=f.screenX;var d=f.screenY;var c=g-touchX;var b=d-touchY;if(c*c+b*b<=100){if(skipElenent(f)){return}}}catch(i){}touchX=0;touchY=0})}"
      + "if(window.addEventListener){window.addEventListener(\"load\",init,false)}else{window.attachEvent(\"onload\",init)}"
      + "function isBlueDict(){return true};";

  /**
   * Adds word lookup to the basic script. A tap that is not on a clickable element and does not
   * end a selection starts a 250 ms timer, and the next touchstart cancels it. getJmpWord goes on
   * only if the element under the point still has the innerText and class that skipElenent
   * recorded. insertNode splits text into "dword" elements, each holding a Latin run, a Tibetan or
   * Arabic run, a surrogate pair, a run of spaces or a single other character. walk skips links
   * with an href and elements with onclick handlers.
   */
  private static String wordSelectScript = "<html><script type=\"text/javascript\">"
      + "function sethighlight(pos){e1=document.getElementsByClassName('highlight1').item(0);if(e1!=null) e1.className='highlight';e1=document.getElementsByClassName('highlight').item(pos);if(e1!=null){ e1.className='highlight1';var t=e1.getBoundingClientRect().top+document.documentElement.scrollTop;alert(t);}}"
      + "function getPosY(e,pos){e1=document.getElementsByName(e).item(pos);if(e1==null){e1=document.getElementById(e);}if(e1==null){e1=document.getElementsByClassName(e).item(pos);}var t=e1.getBoundingClientRect().top+document.documentElement.scrollTop;alert(t);} "
      + "function OnTouchWord(b,h,g){var f=b.innerText;var e=b;var d=\"\";var a=\"\";for(var c=0;c<20;c++){e=e.previousSibling;if(e==null||e.className!=\"dword\"){break}if(e.innerText==\"\"){d=\" \"+d}else{d=e.innerText+d}if(d.length>=20){break}}e=b;for(var c=0;c<20;c++){e=e.nextSibling;if(e==null||e.className!=\"dword\"){break}if(e.innerText==\"\"){a=a+\" \"}else{a=a+e.innerText}if(a.length>=20){break}}alert(\"*\"+d.length+\":\"+d+f+a)}"
      + "function insertNode(h,d,e,g){var i=e.length;var c=g;var a=e.charCodeAt(c++);"
      + "if(a>=65&&a<=90||a>=97&&a<=122){for(;c<i;c++){a=e.charCodeAt(c);if(a<65||a>90&&a<97||a>122){break}}}"
      + "else{if(a>=3840&&a<=4095&&a!=3851&&a!=3853){for(;c<i;c++){a=e.charCodeAt(c);if(a<3840||a>4095||a==3851||a==3853){break}}}" // Tibetan
      + "else{if(a>=1536&&a<=1791&&a!=1548&&a!=1563&&a!=1567){for(;c<i;c++){a=e.charCodeAt(c);if(a<1536||a>1791||a==1548||a==1563||a==1567){break}}}" // Arabic
      + "else{if(a>=55296&&a<=56319){if(c<i){c++}}" // surrogate pair
      + "else{if(a==32){for(;c<i;c++){a=e.charCodeAt(c);if(a!=32){break}}}}}}}" // spaces
      + "var b=e.substring(g,c);var f=h.createElement(\"dict\");f.className=\"dword\";f.appendChild(h.createTextNode(b));d.parentNode.insertBefore(f,d);return c-g}"
      + "function processNode(a,c){var d=c.nodeValue;var b;if(d&&d.length>0){var e=0;while(e<d.length){b=insertNode(a,c,d,e);e+=b}c.parentNode.removeChild(c)}}"
      + "function walk(a,b){if(b.nodeType==3){if(b.className==\"dword\"){return}}if(b.childNodes==null||b.childNodes.length==0){if(b.nodeType==3){processNode(a,b)}}else{if(b.onclick){}else{b=b.firstChild;while(b){var c=b.nextSibling;if(!(b.nodeName==\"A\"&&b.href!=\"\")){walk(a,b)}b=c}}}}"
      + "function isSelection(){var b=window.getSelection();return b&&!b.isCollapsed}"
      + "function getJmpWord(c,b){touchTimerID=null;var a=document.elementFromPoint(c,b);if(a==null){return}if(touchHtml!=a.innerText||touchClassName!=a.className){return}if(a.className!=null&&a.className==\"dword\"){OnTouchWord(a,c,b)}else{walk(document,a);NewElement=document.elementFromPoint(c,b);if(NewElement!=null&&NewElement.className!=null&&NewElement.className==\"dword\"){OnTouchWord(NewElement,c,b)}}}"
      + "function skipElenent(b){var d=document.elementFromPoint(b.clientX,b.clientY);if(d!=null){touchHtml=d.innerText;touchClassName=d.className}for(;d!=null;d=d.parentNode){try{if(d.onclick!=null){return true}}catch(c){}try{if($._data(d,\"events\")[\"click\"]){return true}}catch(c){}try{if(d.tagName.toLowerCase()==\"summary\"){return true}else{if(d.tagName.toLowerCase()==\"img\"){if(d.naturalWidth>window.screen.width){alert(d.src)}return true}else{if((d.tagName==\"a\"||d.tagName==\"A\")&&d.href){if(d.href.indexOf(\"entry://\")<0){if(d.href.indexOf(\"/#\")>0){d.href=\"entry://\"+d.hash}}return true}}}}catch(c){}if(d.id&&d.id.indexOf(\"ctrl_div_\")==0){return true}}return false}"
      + "var touchX=0;var touchY=0;var touchTime=0;var touchTimerID=0;var touchHtml=null;var touchClassName=null;"
      + "function init(){resizeImage();window.addEventListener(\"touchstart\",function(c){try{var b=c.touches[0];touchX=b.screenX;touchY=b.screenY;touchTime=Date.now();if(touchTimerID){window.clearTimeout(touchTimerID);touchTimerID=null}}catch(d){}});window.addEventListener(\"touchend\",function(h){if(Date.now()-touchTime>300){return}try{var f=h.changedTouches[0];var g=f.screenX;var d=f.screenY;var c=g-touchX;var b=d-touchY;if(c*c+b*b<=100){if(skipElenent(f)){return}if(isSelection()){return}touchTimerID=window.setTimeout(function(){getJmpWord(f.clientX,f.clientY)},250)}}catch(i){}touchX=0;touchY=0})}"
      + "if(window.addEventListener){window.addEventListener(\"load\",init,false)}else{window.attachEvent(\"onload\",init)}"
      + "function isBlueDict(){return true};";
  
  /**
   * highlight1 marks the current match and highlight marks the others, the classes sethighlight
   * swaps; bd_hr styles horizontalRuleHtml.
   */
  private static String styleSheet = "<style type=\"text/css\">"
      + "@font-face {font-family:Kingsoft Phonetic Plain; src: url('file:///android_asset/fonts/KingSoft.ttf')}"
      + ".highlight1{border-radius: 0.2em;background:green;color:white;}"
      + ".highlight{border-radius: 0.2em;background:#ff0;color:black;}"
      + "div.bd_hr{margin-top:15px;margin-bottom:15px;border-top: 1px dashed gray;}";
  
  /**
   * Set once in the constructor and reused by every setter, so all fields share one encoding.
   */
  private int encoding;

  public HtmlTemplate(int encoding) {

    // Assigned before any encodeText call below, because the setters read this field rather than
    // the parameter.
    this.encoding = encoding;

    // link
    linkPrefix = MdictReader.encodeText("@@@LINK=", encoding, false);
    entryLink = MdictReader.encodeText("entry://", encoding, false);
    rcPrefix = MdictReader.encodeText("rc", encoding, false);
    soundLink = MdictReader.encodeText("sound://", encoding, false);
    fileLink = MdictReader.encodeText("file://", encoding, false);
    httpLink = MdictReader.encodeText("http://", encoding, false);
    httpsLink = MdictReader.encodeText("https://", encoding, false);
    htmlEnd = MdictReader.encodeText("</body></html>", encoding, false);

    refPrefix = MdictReader.encodeText("ref", encoding, false);
    nclickAttr = MdictReader.encodeText("nclick=", encoding, false);
    scriptEnd = MdictReader.encodeText("</script>", encoding, false);
    mddExistSpan = MdictReader.encodeText("<span class=\"MddExist\"></span>", encoding, false);
    horizontalRuleHtml = MdictReader.encodeText("<div class =\"bd_hr\"></div>", encoding, false);
    bodyDivStart = MdictReader.encodeText("<div class =\"bd_body\">", encoding, false);
    bodyDivEnd = MdictReader.encodeText("</div>", encoding, false);
    
    styleSheetBytes = MdictReader.encodeText(styleSheet,encoding,false);
    fontFaceBytes = MdictReader.encodeText(fontFaceStyle,encoding,false);
    // The setters below read MainApp settings only here; a later change of setting needs an
    // explicit call to the matching setter.
    setCustomCss("</style><body>");
    selectScript(MainApp.takeWordMode);
    setResizeImage(MainApp.adjustImage);
    setLineHeight(MainApp.lineHeight);
  }

  /*
   * Selects the plain script (0) or the one that also looks up a tapped word
   * (any other value).
   */
  public void selectScript(int k) {
    // Zero gives the basic script; any other value, negative ones included, gives the word-select
    // script.
    scriptHtml = MdictReader.encodeText(k!=0?wordSelectScript:basicScript, encoding, false);
  }

  public void setCustomCss(String s) {
   // Replaces the whole fragment, including the default tags that close the style and open the
   // body.
   customCss = MdictReader.encodeText(s, encoding, false);
  }


  public void setResizeImage(boolean k) {
    // When true, an image wider than the screen gets auto height and a 100% max width so it
    // shrinks in proportion. A narrower image gets the 100% limit only if it has no inline max
    // width. When false, an empty resizeImage is still defined so the call in init() does not
    // fail.
    resizeImageScript = MdictReader.encodeText(k ? "function resizeImage(){"
        + "for(var i=0;i<document.images.length;i++){"
        + "var img=document.images[i];" + "if(img.width>window.screen.width)"
        + "{img.style.height=\"auto\";img.style.maxWidth=\"100%\";}"
        + "else if(img.style.maxWidth==\"\")img.style.maxWidth=\"100%\";"
        + "}}" : "function resizeImage(){}", encoding, false);
  }

  public void setLineHeight(int value) {
    String a=null,b=null,c=null;
    // Values 1 to 4 give a line height of 100% plus 25% per step; for example, 3 gives 175%. Any
    // other value, 0 or 5 included, keeps the browser's line height and leaves lineHeightCss as
    // the encoding of an empty string.
    switch(value){
      case 1:
        a="body{font-family:SameTTF,BlueIpa,DroidSans, arial, sans-serif;line-height:125%;}";
        b="body{font-family:SameTTF,BlueDict,DroidSans, arial, sans-serif;line-height:125%;}";
        c="body{line-height:125%;}"; 
        break;
      case 2:
        a="body{font-family:SameTTF,BlueIpa,DroidSans, arial, sans-serif;line-height:150%;}";
        b="body{font-family:SameTTF,BlueDict,DroidSans, arial, sans-serif;line-height:150%;}";
        c="body{line-height:150%;}";
        break; 
      case 3:
        a="body{font-family:SameTTF,BlueIpa,DroidSans, arial, sans-serif;line-height:175%;}";
        b="body{font-family:SameTTF,BlueDict,DroidSans, arial, sans-serif;line-height:175%;}";
        c="body{line-height:175%;}";
        break;
      case 4:
        a="body{font-family:SameTTF,BlueIpa,DroidSans, arial, sans-serif;line-height:200%;}";
        b="body{font-family:SameTTF,BlueDict,DroidSans, arial, sans-serif;line-height:200%;}";
        c="body{line-height:200%;}";
        break;
      default:
        a="body{font-family:SameTTF,BlueIpa,DroidSans, arial, sans-serif;}";
        b="body{font-family:SameTTF,BlueDict,DroidSans, arial, sans-serif;}";
        c="";
        break;
    }
    // The three rules differ only in the first choice of font family: a lists BlueIpa, b lists
    // BlueDict and c sets no font at all.
    ipaFontCss = MdictReader.encodeText(a, encoding, false);
    dictFontCss = MdictReader.encodeText(b, encoding, false);
    lineHeightCss = MdictReader.encodeText(c, encoding, false);
  }
}

/*
 * Loads a URL through the protocol handler picked by its scheme, parses the returned markup and
 * builds the resulting tree of render items beneath this container. A worker thread started by the
 * constructor sleeps until navigate, navigateWithPost or back puts a request in the single pending
 * slot, then runs load: open the connection, send cookies and any POST body, pick the character
 * set, and pass a reader to parse. For each tag, parse finds a TagHandler by tag name and
 * attribute and gives it a resolved style. Handlers push and pop frame containers, and added items
 * land in the innermost open frame or at the root. A history stack of URL, selected index and
 * scroll offset lets back reload a page and restore its position.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public abstract class BrowserCore
extends Container
implements Runnable, ResourceSource
     {


     /**
      * Working table that is emptied at the start of every parse.
      */
     private ObjectTable scratchTable = new ObjectTable();
     /**
      * Base for origin and relative URL resolution. load sets it before connecting and puts the
      * old value back if loading fails.
      */
     protected String currentUrl = null;

     /**
      * Maps the scheme name before the first colon, such as "http", to its handler. A later
      * handler with the same name replaces an earlier one.
      */
     private ObjectTable protocolHandlers = new ObjectTable();
     /**
      * Keys are TagSelectors built from the lowercased tag name, either alone or with one
      * attribute name and value.
      */
     private ObjectTable elementHandlers = new ObjectTable();
     /**
      * Each distinct registered handler once, in registration order, which is the order
      * dispatchCommand asks them.
      */
     private ObjectList handlers = new ObjectList();

     // holds HistoryEntry objects
     private Stack history = new Stack();

     private Thread worker;
     private boolean running, loading, pending;
     /**
      * pendingUrl and pendingPostData form a one-slot request queue read by run. A new request
      * overwrites one that has not been taken yet.
      */
     private String pendingUrl;
     private String pendingPostData;

     /**
      * Top of the frame stack. The stack is the chain of getParent links from this frame up to
      * this root container, and null means no frame is open.
      */
     private Container currentFrame;
     /**
      * Set by back and read in load's finally block to reselect the item and scroll to the offset
      * saved in history.
      */
     private HistoryEntry restoredEntry;

     private CookieJar cookieJar;

     /**
      * Image items bound to their source URLs during a parse. Created on first bind and cleared at
      * the start and end of each parse.
      */
     private Hashtable objectTags;
     /**
      * Page-supplied named styles, checked before the global theme by findStyle.
      */
     private Hashtable styleTable;
     private Hashtable streamCache;
     /**
      * Lock for changing the tree when no screen is attached. Otherwise the screen's own lock is
      * used.
      */
     private final Object treeLock = new Object();

     /**
      * Set once run leaves its loop, which happens after stop.
      */
     private boolean finished;

     public BrowserCore(ProtocolHandler[] protocolHandlers, CookieJar jar, PropertyMap base)
          {
          // Tag tables are passed as null, so element handlers are added later through
          // registerHandler.
          this(null, null, protocolHandlers, jar, base);
          }

     private BrowserCore(
         String[] tags,
         TagHandler[] elementHandlers,
         ProtocolHandler[] protocolHandlers,
         CookieJar jar,
         PropertyMap base)
          {
          super(true, base);
          // The cookie jar must be set before the loop below, because cookie-aware handlers
          // receive it there.
          cookieJar = jar;

          if (protocolHandlers != null)
               {
               for (int i = 0; i < protocolHandlers.length; i++)
                    {
                    ProtocolHandler handler = protocolHandlers[i];
                    if (handler instanceof CookieAwareHandler)
                         ((CookieAwareHandler)handler).setCookieJar(cookieJar);
                    this.protocolHandlers.put(handler.getProtocolName(), handler);
                    }
               }

          // The worker starts as the last step of construction. run then sleeps 100 ms before it
          // reads any request.
          worker = new Thread(this);
          worker.start();
          }

     private ProtocolHandler findProtocolHandler(String url)
          {
          try
               {
               if (url.length() > 1 && url.charAt(0) == '/')
                    {
                    url = BrowserCore.getOrigin(currentUrl) + url;
                    }

               int pos = url.indexOf(':');

               if (pos == -1)
                    {
                    throw new IOException("malformed url");
                    }

               String protocol = url.substring(0, pos);
               ProtocolHandler handler = (ProtocolHandler)protocolHandlers.get(protocol);
               if (handler == null)
                    {
                    throw new IOException("protocol handler [" + protocol + "] not found for " + url);
                    }
               else
                    {
                    return handler;
                    }
               }
          catch (IOException e)
               {
               // The checked IOException reaches callers unchanged but does not have to be
               // declared.
               throw BrowserCore.<RuntimeException>rethrow(e);
               }
          }

     public final void registerHandler(String tag, TagHandler handler)
          {
          // The tag is lowercased to match parse, which lowercases tag names before building its
          // lookup selector.
          elementHandlers.put(new TagSelector(tag.toLowerCase()), handler);
          if (!handlers.contains(handler))
               {
               handlers.add(handler);
               }
          }

     /**
      * Opens a new frame whose style is the given map, or otherwise the nearest style found by
      * walking from the current frame up through its parents to this root. A given map that lacks
      * entry 39 gets it copied in place from that enclosing style.
      */
     public final void pushScope(PropertyMap base)
          {
          Container parent = currentFrame;
          PropertyMap proto = null;
          if (parent != null)
               {
               proto = parent.getStyle();
               if (proto == null)
                    {
                    // look up the hierarchy
                    BaseItem pi = parent.getParent();
                    while (proto == null && pi != null)
                         {
                         proto = pi.getStyle();
                         pi = pi.getParent();
                         }

                    // to the root
                    if (proto == null)
                         {
                         proto = getStyle();
                         }
                    }
               }
          else
               {
               proto = getStyle();
               }

          if (base == null)
               {
               base = proto;
               }
          else
               {
               // inherit entry 39 from the enclosing style if missing
               Object font = base.getObject(39);
               if (font == null)
                    {
                    font = proto.getObject(39);
                    if (font != null)
                         {
                         base.put(39, font);
                         }
                    }
               }
          Container frame = new Container(false, base);
          pushFrame(frame);
          }

     /**
      * Links the frame to its parent (the current frame, or this root when none is open) and makes
      * it current. The frame is added to the tree only later, by popFrame.
      */
     public final void pushFrame(Container frame)
          {
          Container parent = currentFrame;
          if (parent != null)
               {
               frame.setParent(parent);
               }
          else
               {
               frame.setParent(this);
               }
          currentFrame = frame;
          }

     public final Container getCurrentFrame()
          {
          return currentFrame;
          }

     /**
      * Removes the current frame from the stack without adding it to the tree and hands it to the
      * caller. A frame must be open, because getParent is called on it without a null check.
      */
     public final Container takeFrame()
          {
          Container container = currentFrame;
          Container parent = (Container)container.getParent();
          if (parent == this)
               {
               // reached root of rendertree
               currentFrame = null;
               }
          else
               {
               currentFrame = parent;
               }
          return container;
          }

     /**
      * Closes the current frame and adds it to the tree. Because the parent is made current first,
      * the addChild call below places the frame inside its parent, or at the root once the parent
      * is this container. Returns that parent, or null if no frame was open.
      */
     public final Container popFrame()
          {
          if (currentFrame == null)
               {
               return null;
               }
          else
               {
               Container frame = currentFrame;
               Container parent = (Container)frame.getParent();
               if (parent == this)
                    {
                    // reached root of rendertree
                    currentFrame = null;
                    }
               else
                    {
                    currentFrame = parent;
                    }

               // Tree changes are made under the screen's lock when a screen exists, the same lock
               // the screen uses.
               Object lock = treeLock;
               PageScreen canvas = getScreen();
               if (canvas != null)
                    {
                    lock = canvas.lock;
                    }
               synchronized (lock)
                    {
                    // A frame with exactly one child is unwrapped. The child receives the frame's
                    // style and is added in the frame's place. Empty frames and frames with
                    // several children are added as they are.
                    if (frame.size() == 1)
                         {
                         BaseItem child = frame.getChild(0);
                         if (child != null)
                              {
                              if (frame.getStyle() != null)
                                   {
                                   child.applyStyle(frame.getStyle());
                                   }
                              addChild(child);
                              }
                         }
                    else
                         {
                         addChild(frame);
                         }
                    }
               return parent;
               }
          }

     /**
      * Pops every open frame, so frames left open by a failed load are still added to the tree.
      */
     private void drainFrames()
          {
          while (currentFrame != null)
               {
               popFrame();
               }
          }

     public void parse(MarkupParser s)
          {
          int eventType;
          TagHandler handler;
          ObjectTable attributeTable;

          // Starts the new page from an empty tree, empty scratch table and no image bindings.
          clear();

          scratchTable.clear();

          if (objectTags != null)
               {
               objectTags.clear();
               }

          System.gc();

          attributeTable = new ObjectTable();

          // loop through tokens until the end of input (1); 2 and 3 are tags, 4 is text
          while (s.next() != 1)
               {
               eventType = s.getType();
               // handleTag gets true for event 2 and false for event 3. The attribute table is one
               // object reused and cleared for every tag, so its contents are valid only during
               // that call.
               if (eventType == 2 || eventType == 3)
                    {
                    attributeTable.clear();
                         {
                         String tag = s.getName().toLowerCase();
                         handler = null;
                         // The first attribute whose (tag, name, value) selector is registered
                         // picks the handler, so one tag can go to different handlers depending on
                         // an attribute value. The loop still goes on to fill the attribute table
                         // with every attribute.
                         for (int i = 0; i < s.getAttributeCount(); i++)
                              {
                              String key = s.getAttributeName(i).toLowerCase();
                              String val = s.getAttributeValue(i);
                              attributeTable.put(key, val);

                              if (handler == null)
                                   {
                                   TagSelector selector = new TagSelector(tag, key, val);
                                   handler = (TagHandler)elementHandlers.get(selector);
                                   }
                              }

                         // try with no attributes
                         if (handler == null)
                              {
                              TagSelector selector = new TagSelector(tag);
                              handler = (TagHandler)elementHandlers.get(selector);
                              }
                         }

                    if (handler != null)
                         {
                         Container o = currentFrame;
                         // Inherited style comes from the innermost open frame, or from this root
                         // when no frame is open.
                         PropertyMap base = (o != null) ? o.getStyle() : getStyle();
                         PropertyMap style = resolveStyle(attributeTable, base);
                         handler.handleTag(s, s.getName(), eventType == 2, attributeTable, style);
                         }
                    }
               else if (eventType == 4)
                    {
                    // Whitespace-only text still reaches handleText, as an empty string.
                    String text = s.getText().trim();
                    handleText(text);
                    }
               }

          //check for frame stack.
          Container frame;
          // Frames left open at the end of input are popped and added to the tree.
          while ((frame = currentFrame) != null && frame != this)
               {
               popFrame();
               }

          if (objectTags != null)
               {
               Enumeration enumVar = objectTags.keys();
               Runtime.getRuntime().totalMemory();
               while (enumVar.hasMoreElements())
                    {
                    ImageItem image = (ImageItem)enumVar.nextElement();
                    objectTags.remove(image);
                    }
               }

          }

     /**
      * An inline style attribute wins. It is parsed, the inherited map is copied into it, and its
      * size field is reset to the parsed value plus the 0x30 bits of the merged value. For
      * example, a parsed 0x05 and a merged 0x37 give 0x35. If that parse fails, the class and id
      * lookups run. Returns null when nothing matches.
      */
     private PropertyMap resolveStyle(ObjectTable attr, PropertyMap base)
          {
          String style = null;
          if ((style = (String)attr.get("style")) != null)
               {
               try
                    {
                    PropertyMap styleMap = StyleParser.parseStyle(style);
                    if (base != null)
                         {
                         int reject = styleMap.size;
                         styleMap.copyFrom(base);
                         styleMap.size = (reject | (styleMap.size & 0x30));
                         }
                    // since style overrides any inherited
                    return styleMap;
                    }
               catch (IOException e)
                    {
                    }
               }
          PropertyMap styleMap = null;

          String id = null;
          String names = null;
          if ((names = (String)attr.get("class")) != null)
               {
               // The whole class string is tried first, then each space-separated name. class="big
               // red" tries "big red", then "big", then "red". A single name is not tried twice.
               if ((styleMap = findStyle(names)) == null)
                    {
                    String[] list = StringUtil.split(names, ' ');
                    if (list.length > 1)
                         {
                         for (int i = 0; i < list.length; i++)
                              {
                              if ((styleMap = findStyle(names = list[i])) != null)
                                   {
                                   break;
                                   }
                              }
                         }
                    }
               }

          // The id is looked up only when there is no class attribute or no class matched.
          if ((styleMap == null || names == null) && (id = (String)attr.get("id")) != null)
               {
               styleMap = findStyle(id);
               }

          return styleMap;
          }

     private final PropertyMap findStyle(String id)
          {
          // check the internal stylesheet
          PropertyMap styleMap = null;
          // The page's named styles take precedence, and the global theme is the fallback.
          if (styleTable != null)
               {
               styleMap = (PropertyMap)styleTable.get(id);
               }

          // check the global stylesheet
          if (styleMap == null)
               {
               styleMap = Theme.findPanel(id);
               }
          return styleMap;
          }

     public final void setNamedStyles(Hashtable table)
          {
          styleTable = table;
          }


     protected abstract void handleText(String text);

     /**
      * Sends items to the innermost open frame, so handlers that add content fill the frame they
      * opened.
      */
     public final void addChild(BaseItem item)
          {
          Container currentFrame = this.currentFrame;
          if (currentFrame != null)
               {
               currentFrame.addChild(item);
               }
          else
               {
               super.addChild(item);
               }
          }

     private void parseReader(Reader reader) throws IOException
          {
          MarkupParser p = new MarkupParser(reader, false);
          // Relaxed mode is set so markup that is not well formed can still be parsed.
          p.relaxed = true;
          parse(p);
          }

     protected static String getOrigin(String url)
          {
          if (("resource://").regionMatches(true, 0, url, 0, 11))
               {
               return "resource://";
               }
          else if (("http://").regionMatches(true, 0, url, 0, 7) || ("https://").regionMatches(true, 0, url, 0, 8))
               {
               int start = url.indexOf("//");
               start += 2;
               int slash = url.indexOf("/", start);
               if (slash != -1)
                    {
                    return url.substring(0, slash);
                    }
               else
                    {
                    return url;
                    }
               }
          else
               {
               return url;
               }
          }

     public final String resolveUrl(String path)
          {
          if (path.indexOf("://") != -1)
               {
               return path;
               }

          if (path.startsWith("/"))
               {
               if (("resource://").regionMatches(true, 0, currentUrl, 0, 11))
                    {
                    return getOrigin(currentUrl) + path.substring(1);
                    }
               else
                    {
                    return getOrigin(currentUrl) + path;
                    }
               }
          else
               {
               String base = currentUrl;
               if (base != null)
                    {
                    int path1 = base.indexOf('?'); // exclude cgi params
                    if (path1 == -1)
                         {
                         path1 = base.length() - 1;
                         }
                    int sstart = base.indexOf("//");
                    sstart += 2;
                    int slash = base.lastIndexOf('/', path1);

                    if (("resource://").regionMatches(true, 0, base, 0, 11))
                         {
                         base = (slash != -1 && slash > sstart) ? base.substring(0, slash) : "resource://";
                         }
                    else
                         {
                         base = (slash != -1 && slash > sstart) ? base.substring(0, slash) : base;
                         }
                    if (base.endsWith("/"))
                         {
                         return base + path;
                         }
                    else
                         {
                         return base + "/" + path;
                         }
                    }
               else
                    {
                    // With no current page there is nothing to resolve against, so the path is
                    // returned as given.
                    return path;
                    }
               }
          }

     public final void parseString(String str)
          {
          try
               {
               // Markup from a string is parsed with no network access. Read errors are ignored.
               parseReader(new StringCharReader(str));
               }
          catch (IOException e)
               {
               }
          }

     public final void bind(ImageItem image, String src)
          {
          if (objectTags == null)
               {
               objectTags = new Hashtable();
               }
          // A second bind of the same image replaces its earlier source.
          objectTags.put(image, src);
          }

     /**
      * Handlers are asked in registration order, and the first one that returns true ends the
      * dispatch. A null array entry stops the scan. If no handler takes the command, the
      * container's own dispatch runs.
      */
     public final boolean dispatchCommand(Command4 command)
          {
          Object[] h = handlers.toArray();
          for (int i = 0; i < h.length; i++)
               {
               TagHandler handler = (TagHandler)h[i];
               if (handler == null)
                    {
                    break;
                    }
               if (handler.handleCommand(command))
                    {
                    return true;
                    }
               }
          return super.dispatchCommand(command);
          }

     /**
      * Extracts the charset parameter. "text/html; charset=\"utf-8\"; x=y" gives utf-8. The search
      * ignores case, but the value keeps its own case. Returns null for a null type, a missing
      * parameter or an empty value.
      */
     private static String charsetOf(String type)
          {
          int at = (type == null) ? -1 : type.toLowerCase().indexOf("charset=");
          if (at == -1)
               {
               return null;
               }
          String charset = type.substring(at + 8);
          int end = charset.indexOf(';');
          if (end != -1)
               {
               charset = charset.substring(0, end);
               }
          charset = charset.trim();
          if (charset.length() > 1 && charset.charAt(0) == '"' && charset.endsWith("\""))
               {
               charset = charset.substring(1, charset.length() - 1);
               }
          return (charset.length() > 0) ? charset : null;
          }

     protected void load(String url, String params)
          {
          String oldUrl = currentUrl;

          StreamConnection c = null;
          InputStream in = null;

          try
               {
               // The handler lookup comes first, so an unknown scheme fails before currentUrl
               // changes. currentUrl is set before parsing so that relative links on the new page
               // resolve against it.
               ProtocolHandler proto = findProtocolHandler(url);
               currentUrl = url;
               c = proto.openConnection(url);

               // A handler that returns no connection ends the load. currentUrl keeps the new URL,
               // and the finally block still restores the selection.
               if (c == null)
                    {
                    return;
                    }

               String realUrl = url;
               RenderThread.addListener(this);

               //set the cookie value
               HttpConnection hc = null;
               if (c instanceof HttpConnection)
                    {
                    hc = (HttpConnection)c;
                    // Request properties must be set before any stream is opened on an HTTP
                    // connection, so cookies and the POST headers come first.
                    String cookie = cookieJar.getCookieHeader(realUrl);
                    if (cookie != null)
                         {
                         hc.setRequestProperty("cookie", cookie);
                         }
                    }

               //do a POST, if set
               if (params != null && c instanceof HttpConnection)
                    {
                    hc.setRequestMethod(HttpConnection.POST);
                    hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = c.openOutputStream();
                    // The body is encoded with the platform's default charset.
                    out.write(params.getBytes());
                    out.close();
                    }

               in = c.openInputStream();

               // content encoding
               String encoding = null;

               // The charset comes from the connection's type first, then from the raw
               // Content-Type header, and otherwise defaults to UTF-8.
               if (c instanceof HttpConnection)
                    {
                    encoding = charsetOf(hc.getType());
                    //if this didn't work, lets try and get this the
                    //old-fashioned way
                    if (encoding == null)
                         {
                         encoding = charsetOf(hc.getHeaderField("Content-Type"));
                         }
                    //get the cookies coming in as well
                    cookieJar.storeSetCookies(hc);
                    }

               if (encoding == null)
                    {
                    encoding = "UTF-8";
                    }

               Reader reader;
               if (in == null)
                    {
                    throw new IOException("no input stream");
                    }

               else if (encoding == null)
                    {
                    reader = new InputStreamReader(in);
                    }
               else
                    {
                    reader = new InputStreamReader(in, encoding);
                    }

               parseReader(reader);
               // The render listener is registered only while parsing runs, and it is removed on
               // both the success path and the failure path.
               RenderThread.removeListener(this);
               }
          catch (Exception e)
               {
               // On failure the previous URL is restored and the open frames are added to the
               // tree, so whatever was parsed stays visible.
               e.printStackTrace();
               // something bad happened, keep current page
               currentUrl = oldUrl;
               RenderThread.removeListener(this);

               // flush the frame stack
               drainFrames();
               }
          finally
               {
               // if closed before completion, fail silently
               if (in != null)
                    {
                    try
                         {
                         in.close();
                         }
                    catch (Exception e)
                         {
                         }
                    }
               try
                    {
                    if (c != null)
                         {
                         c.close();
                         }
                    }
               catch (Exception e)
                    {
                    }

               // restore selection
               HistoryEntry entry = restoredEntry;
               // Selection and scroll are restored only when the saved index still exists on the
               // reloaded page. The entry is cleared either way, so it is used at most once.
               if (entry != null)
                    {
                    int index = entry.selectedIndex;
                    if (index < size())
                         {
                         selectChildAt(index);

                         int offset = entry.scrollOffset;
                         scrollTo(offset, false);
                         }
                    restoredEntry = null;
                    }
               }
          }

     /**
      * Each pass takes the pending request and clears the slot before loading, so a request made
      * during a load is handled on the next pass. Exceptions are swallowed so the loop keeps
      * running.
      */
     public void run()
          {
          try
               {
               Thread.sleep(100);
               }
          catch (InterruptedException e)
               {
               }

          running = true;
          try
               {
               while (running)
                    {
                    try
                         {
                         if (running && pendingUrl != null)
                              {
                              loading = true;

                              String url = pendingUrl;
                              String param = pendingPostData;

                              pendingUrl = null;
                              pendingPostData = null;

                              try
                                   {
                                   load(url, param);
                                   }
                              catch (OutOfMemoryError e)
                                   {
                                   // Running out of memory ends only this load. A notice item is
                                   // added to the partial page.
                                   addChild(new TextItem(null, "parsing stopped", Theme.panel11));
                                   }
                              finally
                                   {
                                   loading = false;
                                   }
                              }
                         }
                    catch (Exception e)
                         {
                         }
                    try
                         {
                         loading = false;

                         // The pendingUrl check and the wait share the worker's monitor with
                         // enqueue's notify. A request posted just before the wait is therefore
                         // seen, not slept through.
                         synchronized (worker)
                              {
                              if (running && pendingUrl == null)
                                   {
                                   worker.wait();
                                   }
                              }
                         }
                    catch (InterruptedException ie)
                         {
                         }
                    }
               }
          finally
               {
               finished = true;
               }
          }

     public final boolean isFinished()
          {
          return finished;
          }

     /**
      * Overwrites any unconsumed request and wakes the worker.
      */
     private void enqueue(String url, String param)
          {
          pendingUrl = url;
          pendingPostData = param;
          pending = false;
          synchronized (worker)
               {
               worker.notify();
               }
          }

     /**
      * Ends the worker loop after any load in progress finishes. The notify wakes a waiting worker
      * so it can see running is false.
      */
     public final synchronized void stop()
          {
          running = false;
          synchronized (worker)
               {
               worker.notify();
               }
          }

     public final String getHost()
          {
          String url = currentUrl;
          if (url == null)
               {
               return null;
               }

          if (url.startsWith("http"))
               {
               int slashAt = url.indexOf('/', 11);
               if (slashAt != -1)
                    {
                    url = url.substring(0, slashAt);
                    }
               int questionAt = url.indexOf('?');
               if (questionAt != -1)
                    {
                    url = url.substring(0, questionAt);
                    }
               }
          else if (url.startsWith("resource"))
               {
               url = "/";
               }
          return url;
          }

     public final void navigate(String url)
          {
          // A repeat request for the page already loading is ignored. Otherwise the current page,
          // selection and scroll offset are saved before the new URL is queued.
          if (loading && url.equals(currentUrl))
               {
               return;
               }
          if (currentUrl != null)
               {
               history.push(new HistoryEntry(
                            currentUrl,
                            selectedIndex,
                            getScrollOffset()));
               }
          enqueue(url, null);
          }

     public final void navigateWithPost(String url, String data)
          {
          if (loading && url.equals(currentUrl))
               {
               return;
               }
          if (currentUrl != null)
               {
               // History keeps only the URL, so going back to this page reloads it with a GET and
               // no POST data.
               history.push(new HistoryEntry(
                            currentUrl,
                            selectedIndex,
                            getScrollOffset()));
               }
          enqueue(url, data);
          }

     // move back one level
     public final boolean back()
          {
          // Pops one entry and queues it for reload, with its saved selection and scroll. The page
          // being left is not pushed. Returns false only when the history is empty.
          if (history.size() > 0)
               {
               HistoryEntry entry = null;
               for (int index = 1; index > 0; index--)
                    {
                    if (history.size() > 0)
                         {
                         entry = (HistoryEntry)history.pop();
                         }
                    }
               if (entry != null)
                    {
                    restoredEntry = entry;
                    enqueue(entry.url, null);
                    }
               return true;
               }
          return false;
          }

     public final InputStream getResourceAsStream(String url)
          {
          try
               {
               StreamConnection c = null;
               ProtocolHandler proto = findProtocolHandler(url);
               c = proto.openConnection(url);

               // The connection is also kept in the cache under its URL, replacing any earlier
               // entry for the same URL.
               if (streamCache == null)
                    {
                    streamCache = new Hashtable();
                    }
               streamCache.put(url, c);

               InputStream stream = c.openInputStream();
               // The open stream holds the connection until the stream itself is closed.
               c.close();
               return stream;
               }
          catch (IOException e)
               {
               throw BrowserCore.<RuntimeException>rethrow(e);
               }
          }

     // throws a checked exception without declaring it
     @SuppressWarnings("unchecked")
     private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
          {
          // The cast to T is unchecked and erased, so the original throwable, checked or not,
          // propagates unchanged. The RuntimeException return type lets callers write throw
          // rethrow(e) so that the statement ends the branch.
          throw (T)thrown;
          }
     }

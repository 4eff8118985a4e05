/*
 * Reads XML from a character stream as a flat series of tokens (tags, attributes, values, text,
 * comments, CDATA, declarations) while tracking nesting depth and replacing entities. next()
 * drives a state machine over a StreamTokenizer whose character classes are switched on the fly.
 * value() reads a token's text lazily; if the caller never asks for it, endMatch lets the
 * following next() skip past it. text() and resolve() gather raw and entity-decoded text,
 * snippet() rebuilds raw markup, and select() turns a start tag's attributes into entities chosen
 * by language. open() must run before any reading method, since it creates the tokenizer.
 */
package nik777.xlate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlStreamParser
{
 protected Reader in;
 /**
  * Tokenizer whose character classes are changed for a while by next(), value(), text() and
  * resolve(); these methods set them back to the layout from open() before returning.
  */
 protected StreamTokenizer parser;
 /**
  * Scratch buffer reused by text() and resolve(); each call clears it and returns a String copy.
  */
 protected StringBuffer sbuff;
 /**
  * Cached text of the current token; null means not read yet. value() fills it and next() clears
  * it.
  */
 protected String value;
 /**
  * Kind of the current token, one of the constants below; open() sets it to CLOSE.
  */
 protected int type = NONE;
 /**
  * Nesting depth: "<a><b>" leaves 2 and a following "</b>" leaves 1, because '<' adds one, "</"
  * removes it, and the end tag's '>' removes one more.
  */
 protected int level = 0;
 /**
  * Marker ending a token whose text is still unread; the next call to next() skips forward past
  * it.
  */
 protected String endMatch = null;
 /**
  * Entity table keyed by the full written form, such as "&lt;" or "{name}", and read by resolve().
  */
 protected HashMap entities = new HashMap(20);
 /**
  * Prefix-to-namespace map filled from xmlns: attributes; created on first use.
  */
 protected HashMap namespaces = null;

 /**
  * Token kinds returned by next() and type(). NONE marks end of input and CLOSE the '>' or "?>"
  * ending a tag; each value also indexes delims.
  */
 public static final int NONE = -1;
 public static final int CLOSE = 0;
 public static final int HEADER = 1;
 public static final int ELEMENT = 2;
 public static final int END = 3;
 public static final int ATTRIBUTE = 4;
 public static final int VALUE = 5;
 public static final int CONTENT = 6;
 public static final int CDATA = 7;
 public static final int COMMENT = 8;
 public static final int INSTRUCTION = 9;
 public static final int META = 10;

 /**
  * Characters that can open (& or {) and close (; or }) an entity name.
  */
 private static final String openEntity = "&{";
 private static final String closeEntity = ";}";

 private static final String openHeader = "xml";
 /**
  * Attributes with this prefix are consumed by next() as namespace declarations and never
  * reported.
  */
 private static final String nameSpace = "xmlns:";
 private static final char namespaceDelim = ':';
 private static final String enCoding = "encoding";
 /**
  * Attribute names read by select(), optionally behind a namespace prefix.
  */
 private static final String nameAtt = "name";
 private static final String defaultAtt = "default";
 private static final String localeAtt = "locale";
 private static final String selectAtt = "select";

 /**
  * Characters the tokenizer returns as single tokens rather than as parts of words.
  */
 private static final String delimStr = "<>/!?\"'";
 /**
  * Word separators; '=' is one of them, so an attribute name is followed directly by its quote
  * token.
  */
 private static final String whiteStr = "\t\r\n =";
 
 /**
  * The delims table is static and filled only by the first instance. Each instance gets its own
  * entity map, preloaded with the XML entities plus a few extras such as &nbsp; and &crnl;.
  */
 public XmlStreamParser () {
   if (delims[CLOSE] == null) {
     delims[CLOSE] = "";
     delims[HEADER] = "?";
     delims[ELEMENT] = "";
     delims[END] = "";
     delims[ATTRIBUTE] = "";
     delims[VALUE] = "";
     delims[CONTENT] = "<";
     delims[CDATA] = "]]";
     delims[COMMENT] = "--";
     delims[INSTRUCTION] = "?>";
     delims[META] = ">";
   }
   addEntity("&lt;", "<");
   addEntity("&gt;", ">");
   addEntity("&quot;", "\"");
   addEntity("&apos;", "'");
   addEntity("&nbsp;", " ");
   addEntity("&amp;", "&");
   addEntity("&tab;", "\t");
   addEntity("&nl;", "\n");
   addEntity("&cr;", "\r");
   addEntity("&crnl;", "\r\n");
 }
 /**
  * A null or empty encoding falls back to UTF-8; an unknown name makes InputStreamReader throw.
  */
 public void open (InputStream data, String encoding) throws IOException {
   if (encoding == null || encoding.length() == 0)
     encoding = "UTF-8";
   open(new InputStreamReader(data, encoding));
 }
 /**
  * Every char is first made a word character, then whitespace and delimiters are carved out, so a
  * word is any run of other characters; "x:item-2" is one token. Resets level, type and value.
  */
 public void open (Reader data) throws IOException {
   in = data;
   parser = new StreamTokenizer(in);
   parser.resetSyntax();
   parser.wordChars(0,65535);
   for (int x = 0; x < whitespace.length; x++)
     parser.whitespaceChars(whitespace[x], whitespace[x]);
   for (int x = 0; x < delimiters.length; x++)
     parser.ordinaryChar(delimiters[x]);
   sbuff = new StringBuffer(100);
   level = 0;
   type = CLOSE;
   value = null;
 }
 /**
  * Drops the reader and cached value; the reader itself is not closed here.
  */
 public void close () throws IOException {
   in = null;
   value = null;
 }
 /**
  * The name is trimmed first. A name not starting with '&' or '{' is wrapped in braces, so "greet"
  * is stored as "{greet}" and matches text written as {greet}. An empty name throws from charAt.
  */
 public void addEntity (String name, String value) {
   name = name.trim();
   if (openEntity.indexOf(name.charAt(0)) < 0)
     name = '{' + name + '}';
   entities.put(name, value);
 }
 public String getNamespace (String name) {
   return (namespaces != null ? (String)namespaces.get(name) : null);
 }
 public int type () {
   return type;
 }
 public int level () {
   return level;
 }
 /**
  * True while a value is cached or the reader reports input without blocking.
  */
 public boolean ready () throws IOException {
   return(value != null || in.ready());
 }
 /**
  * Advances to the next token and returns its kind. Only the word that names a tag is consumed
  * here; attribute values, text and comment bodies are read by value(), or skipped through
  * endMatch.
  */
 public int next () throws IOException {
   value = null;
   if (endMatch != null) {
     parser.ordinaryChar(endMatch.charAt(0));
     // For a quoted value the current token is still the opening quote, so it is stepped over
     // first.
     if (quotes.indexOf(endMatch.charAt(0)) >= 0)
       parser.nextToken();
     int len = endMatch.length();
     // A mismatch sets x to -1 so matching restarts. For "--" over "a-b--", the first '-' matches,
     // "b" resets, and the final pair completes the marker.
     for (int x = 0; x < len && parser.ttype != StreamTokenizer.TT_EOF; x++) {
       if (parser.ttype != endMatch.charAt(x))
         x = -1;
       // On the last marker character CONTENT and META stop reading, because that '<' or '>' must
       // be seen again as the next token.
       if (x < len - 1 || (type != CONTENT && type != META))
         parser.nextToken();
     }
     // A '-' or ']' of the marker goes back to being a word character.
     if (delimStr.indexOf(endMatch.charAt(0)) < 0)
       parser.wordChars(endMatch.charAt(0), endMatch.charAt(0));
     // The token after the marker, or the '>' that ends a declaration, belongs to the next token,
     // so it is pushed back and read again below; a '>' then lowers the level.
     parser.pushBack();
     endMatch = null;
   }
   parser.nextToken();
   switch (parser.ttype) {
     case StreamTokenizer.TT_WORD:
       switch (type) {
         case HEADER:
         case ELEMENT:
         case VALUE:
           // An xmlns:prefix attribute is stored in namespaces instead of being returned; the
           // recursive call yields the token after it.
           if (parser.sval.startsWith(nameSpace)) {
             String name = parser.sval.substring(nameSpace.length());
             parser.nextToken();
             if (namespaces == null)
               namespaces = new HashMap(10);
             namespaces.put(name, resolve(parser.ttype));
             return(next());
           }
           type = ATTRIBUTE;
           break;
         // A word after '>' or after an instruction target is element text; endMatch lets it be
         // skipped up to the next '<'.
         case CLOSE:
         case INSTRUCTION:
           type = CONTENT;
           endMatch = delims[type];
           break;
         // The word after "</" is the end tag's name; type stays END.
         case END:
           break;
         default:
           throw new RuntimeException("xml syntax error: missing delimiter: "
                                      +context());
       }
       break;

     case StreamTokenizer.TT_EOF:
       // Setting type to NONE also ends the loop in next(int).
       return(type = NONE);

     // The level goes up at every '<' and back down for "</". For a start tag it stays raised
     // until the matching end tag, because '>' lowers it only for END, COMMENT, CDATA,
     // INSTRUCTION and META.
     case '<': level++;
       switch (parser.nextToken()) {
         case '/': level--;
           type = END;
           break;
         // '-' and '[' are ordinary only here, so that "<!--" and "<![CDATA[" can be recognised;
         // both become word characters again below.
         case '!':
           parser.ordinaryChar('-');
           parser.ordinaryChar('[');
           switch (parser.nextToken()) {
             case '[':
               if (parser.nextToken() != StreamTokenizer.TT_WORD || !parser.sval.equals("CDATA") || parser.nextToken() != '[')
                 throw new RuntimeException("xml syntax error: <!"+context());
               type = CDATA;
               break;
             case '-':
               if (parser.nextToken() != '-')
                 throw new RuntimeException("xml syntax error: <!-"+context());
               type = COMMENT;
               break;
             // Any other "<!" form, such as a DOCTYPE, must continue with a word and is read as
             // META up to '>'.
             default:               
               if (parser.nextToken() != StreamTokenizer.TT_WORD)
                 throw new RuntimeException("xml syntax error: <!"+context());
               parser.pushBack();
               type = META;
               break;
           }
           parser.wordChars('-', '-');
           parser.wordChars('[', '[');
           endMatch = delims[type];
           break;
         // A word must follow "<?"; "xml" gives HEADER and any other target gives INSTRUCTION.
         case '?':
           if (parser.nextToken() == StreamTokenizer.TT_WORD) {
             type = (parser.sval.equals(openHeader) ? HEADER : INSTRUCTION);
           break;
           }
           throw new RuntimeException("xml syntax error: <?"+context());         
         // The token after '<' stays current as the tag name for value().
         default: type = ELEMENT;
       }
       break;

     case '>':
       // For these kinds the '>' balances the '<' that opened them, so "<!-- x -->" leaves the
       // level unchanged.
       if (type == END || type == COMMENT
           || type == CDATA || type == INSTRUCTION || type == META)
       level--;
       type = CLOSE;
       break;

     // '/' inside a tag marks "/>", so the following '>' lowers the level as for an end tag;
     // "<a/>" leaves the level unchanged.
     case '/':
       type = END;
       break;

     case '?':
       if (parser.nextToken() == '>') {
         type = CLOSE;
         level--;
       } else
        throw new RuntimeException("xml syntax error: not an end tag: "+context());
       break;

     // A quote is valid only after an attribute name; the same quote character becomes the marker
     // ending the value.
     case '\'':
     case '\"':
       if (type == ATTRIBUTE) {
         endMatch = quote[quotes.indexOf(parser.ttype)];
         type = VALUE;
       } else
         throw new RuntimeException("xml syntax error: unexpected quote:"+context());
       break;

     default: throw new RuntimeException("xml syntax error: missing delimiter: "+context());
   }
   return(type);
 }
 /**
  * Advances until a token of nextType or the end of input and reports whether it was found. When
  * text is sought right after '>', a peek returns false if no word follows: in "<a><b>", a has no
  * text, so b's tag is not skipped.
  */
 public boolean next (int nextType) throws IOException {
   while (type != NONE) {
     if (nextType == CONTENT && type == CLOSE) {
       if (parser.nextToken() != StreamTokenizer.TT_WORD) {
         parser.pushBack();
         return(false);
       }
       parser.pushBack();
     }
     if (next() == nextType)
       break;
   }
   return(type == nextType);
 }
 /**
  * Reads the next token and its text, as used for the value after an attribute name.
  */
 public String nextValue () throws IOException {
   next();
   return(value());
 }
 /**
  * Returns raw markup from the current position instead of decoded tokens. It then sets type to
  * stopType (CLOSE for NONE) and clears endMatch and value, so the next next() continues from
  * wherever text() stopped. An ATTRIBUTE start first advances to the element; at end of input the
  * result is empty.
  */
 public String snippet (int startType, int stopType) throws IOException {
   String result;
   int target = startType == ATTRIBUTE ? ELEMENT : startType;
   if (startType != NONE && target != type)
     next(target);
   if (type == NONE)
     return("");
   result = "";
   switch (startType) {
     case NONE:
       if (value != null)
         result = value;
       switch (stopType) {
         case NONE: result += text(">", 0); break;
         case CLOSE: result += text("", level); break;
         default: result += text(delims[CONTENT], level); break;
       }
       break;
     case ELEMENT: 
       String tag = value();
       result = tag + text("", level);
       switch (stopType) {
         case NONE: result = '<' + result + text(">", 0); break;
         // text("", level) stops on '/' or '>', so a '/' here means the tag closed itself and is
         // rebuilt with "/>".
         case CLOSE: result = '<' + result + (parser.ttype == '/' ? "/>\n" : ">\n"); break;
         case END:
System.out.println("xml.snippet: level="+level);
           // The element's inner text up to "</tag>" is appended, unless the tag closed itself.
           if(parser.ttype == '>')
             result = '<' + result + text("</" + tag + ">", level) + "</" + tag + ">\n";
           else
             result = '<' + result + "/>";
           break;
       }
       break;
     case END:
       // An end tag is rebuilt from its name, or as "/>" when its name is empty.
       result = value();
       if (result.length() > 0)
         result = "</" + result + ">";
       else
         result = "/>";
       next();
       if (stopType == NONE)
         result += text(">", 0);
       else if (stopType != CLOSE)
         result += text(delims[CONTENT], level);
       break;
     case ATTRIBUTE:
       switch (stopType) {
         case NONE:
         case CLOSE:
         case END:
           result = text("", level);
           break;
         case ATTRIBUTE:
           result = text("=", level);
           break;
         case VALUE:
           result = text("=", level) + text(" ", level);
           break;
       }
       break;
     case CONTENT:
     case COMMENT:
     case CDATA:
     case INSTRUCTION: result = text(delims[type], level); break;
   }
   type = (stopType == NONE ? CLOSE : stopType);
   endMatch = null;
   value = null;
   return(result);
 }
 /**
  * Returns the current token's text, reading it on the first call and caching it until next().
  */
 public String value () throws IOException {
   if (value != null)
     return(value);
   switch (type) {
     case HEADER:
     case ELEMENT:
     case ATTRIBUTE:
     case END:
     case INSTRUCTION: {
       String result = "";
       int pos = -1;
         // Use the current token if it is a "word", else the next one;
         // anything else is a syntax error, except an END token followed
         // by '>', which gets an empty value.
       if (parser.ttype == StreamTokenizer.TT_WORD
           || parser.nextToken() == StreamTokenizer.TT_WORD) {
         result = parser.sval;
         pos = result.indexOf(namespaceDelim);
         if (pos <= 0 || namespaces == null)
           value = result;
       } else if (type != END || parser.ttype != '>')
         throw new RuntimeException ("xml syntax error: missing value");
       else {            
           // Push the current token back, so that
           // @next can discover end of token, and set an empty value.
         parser.pushBack();
         value = "";
       }
       // A prefixed name is expanded with its namespace and keeps the colon: with x mapped to
       // "urn:a", "x:item" becomes "urn:a:item". An unknown or empty mapping, or a leading colon,
       // leaves the name as written.
       if (value == null) {
         String prefix = result.substring(0, pos);
         String ns = (String)namespaces.get(prefix);
         value = (ns != null && ns.length() > 0
                  ? (ns + result.substring(pos)) : result);
       }
       break;
     }
     case COMMENT:
     case CDATA: {
       // Delimiters become word characters so that '<', '>' or quotes inside a comment or CDATA
       // section are kept as text.
       for (int x = 0; x < delimiters.length; x++)
         parser.wordChars(delimiters[x], delimiters[x]);
       String result = text(endMatch, level);
       for (int x = 0; x < delimiters.length; x++)
         parser.ordinaryChar(delimiters[x]);
       // text() has already consumed the marker, so nothing remains for next() to skip.
       endMatch = null;
       value = result;
       break;
     }
   case CLOSE: value = ""; break;
   // VALUE, CONTENT and META are decoded through resolve().
   default: value = resolve(type);
   }
   return(value);
 }
 /**
  * Non-numeric text throws NumberFormatException from parsing.
  */
 public long longValue () throws IOException {
   if (type != VALUE && type != CONTENT)
     throw new RuntimeException ("longValue: current token is not a VALUE");
   return(Long.parseLong(value()));
 }
 public double doubleValue () throws IOException {
   if (type != VALUE && type != CONTENT)
     throw new RuntimeException ("doubleValue: current token is not a VALUE");
   return(Double.parseDouble(value()));
 }
 /**
  * Describes the type code and current token for error messages.
  */
 public String context () {
   if (parser.ttype == StreamTokenizer.TT_WORD)
     return(" context ("+type+"): ~"+parser.sval+"~");
   return(" context ("+type+"): ~"+(char)parser.ttype+"~");
 }
 /**
  * Reads the attributes of the current start tag and defines one entity chosen by language. For
  * name="greet" en="Hello" fr="Bonjour" with a default language of "en", {greet} becomes "Hello".
  * The parser is left after the tag's '>'.
  */
 public static void select (XmlStreamParser xml, String namespace, 
                            String select) throws IOException
 {
   String nameStr = nameAtt;
   String defaultStr = defaultAtt;
   String selectStr = selectAtt;
   // Without a select argument, the language of the JVM's default locale, such as "en", is
   // matched.
   String matchStr = (select == null || select.length() <= 0)
                     ? Locale.getDefault().getLanguage() : select;
   if (namespace != null && namespace.length() > 0) {
     // A missing trailing ':' is added, so "t" selects t:name, t:default and t:select.
     if (namespace.charAt(namespace.length() - 1) != namespaceDelim)
       namespace = namespace + namespaceDelim;
     nameStr = namespace + nameAtt;
     defaultStr = namespace + defaultAtt;
     selectStr = namespace + selectAtt;
   }
   String name = null;
   String value = null;
   String dflt = null;
   boolean matchAll = false;
   try {
     while (xml.next() == ATTRIBUTE) {
       if (name != null && (xml.value()).equals(matchStr)) {
         xml.addEntity(name, xml.nextValue());
         return;
       } else if (matchAll && (namespace == null || !xml.value().startsWith(namespace))) {
         name = xml.value();
         xml.addEntity(name, xml.nextValue());
       } else if ((xml.value()).equals(nameStr))
         name = xml.nextValue();
       else if ((xml.value()).equals(selectStr)) {
         if ((xml.nextValue()).equals(matchStr))
           matchAll = true;
         else return;
       } else if ((xml.value()).equals(defaultStr))
         dflt = xml.nextValue();
       else {
         // An attribute that is not understood is skipped; the loop's next() skips its value.
         xml.next();
       }
     }
     // The default is used only when no attribute named by the language was found.
     if (name != null && dflt != null) {
       xml.addEntity(name, dflt);
     }
   } finally {
       // prevent hazards of bailing out with open element
     if (xml.type() != CLOSE)
       xml.next(CLOSE);
   }
 }
 /**
  * Copies raw text token by token until ematch has been seen. Whitespace is turned into word
  * characters so that spacing is kept. level is not changed here, so the level > elevel test has
  * the same result for the whole call. With an empty ematch, the scan stops at '<', '/' or '>'.
  */
 protected String text (String ematch, int elevel) throws IOException {
   int len = ematch.length();
   String termString;
System.out.println("xml.text: level="+level+"; elevel="+elevel);
   int x;
   for (x = 0; x < whitespace.length; x++) {
     parser.ordinaryChars(whitespace[x], whitespace[x]);
     parser.wordChars(whitespace[x], whitespace[x]);
   }
   if (len > 0) {
     for (x = 0; x < len; x++)
       parser.ordinaryChar(ematch.charAt(x));
     // termString is the marker without its first character; at or below elevel, a word starting
     // with it also ends the scan.
     termString = ematch.substring(1);
   } else
     termString = "";
   sbuff.setLength(0);
   // Keeps the first word of element text that next() has already read.
   if (type == CONTENT && parser.ttype == StreamTokenizer.TT_WORD)
     sbuff.append(parser.sval);
   for (x = 0; level > elevel || len == 0 || x < len; x++) {
     parser.nextToken();
     if (whiteStr.indexOf(parser.ttype) >= 0)
       sbuff.append((char)parser.ttype);
     else if (parser.ttype == StreamTokenizer.TT_EOF)
       break;
     else if (len != 0 && parser.ttype == ematch.charAt(x)) {
System.out.println("match["+x+"] = "+(char)parser.ttype+"; level="+level);
     } else {
       if (len > 0) {
         if (level <= elevel && parser.ttype == StreamTokenizer.TT_WORD) {
           if (parser.sval.startsWith(termString))
             break;
         }
         // Marker characters matched so far were held back; after a mismatch they are written out
         // before the token.
         if (x > 0)
           sbuff.append(ematch.substring(0, x));
       }
       if (len == 0 && level <= elevel && "</>".indexOf(parser.ttype) >= 0)
         break;
       if (quotes.indexOf(parser.ttype) >= 0) {
         sbuff.append((char)parser.ttype);
       } else if (parser.ttype == StreamTokenizer.TT_WORD)
         sbuff.append(parser.sval);
       else
         sbuff.append((char)parser.ttype);
       x = -1;
     }
   }
   // Marker characters return to being word characters, except those that are standard delimiters.
   for (x = 0; x < len; x++) {
     char c = ematch.charAt(x);
     if (delimStr.indexOf(c) < 0)
       parser.wordChars(c, c);
   }
   // A delimiter that ended the scan is pushed back so next() reads it.
   if (delimStr.indexOf(parser.ttype) >= 0)
     parser.pushBack();
   for (x = 0; x < whitespace.length; x++)
     parser.whitespaceChars(whitespace[x], whitespace[x]);
   return(sbuff.toString());
 }
 /**
  * Reads a quoted value (ltype VALUE, ended by the same quote), element text (CONTENT, ended by
  * '<') or a declaration (META, ended by '>'). Entities are replaced as they are read.
  */
 protected String resolve (int ltype) throws IOException {
   char delim = 0;
   sbuff.setLength(0);
   // Whitespace becomes word characters so spaces stay inside the text, and &, {, ; and } become
   // single tokens for entity matching.
   for (int x = 0; x < whitespace.length; x++) {
     parser.ordinaryChar(whitespace[x]);
     parser.wordChars(whitespace[x], whitespace[x]);
   }
   for (int x = 0; x < entityDelim.length; x++) {
     parser.ordinaryChar(entityDelim[x]);
   }
   switch (ltype) {
     case VALUE:
       delim = (char)parser.ttype;
       // In a quoted value, tab, CR and LF come back as single tokens and are each written as a
       // space, so a value spread over two lines becomes one line.
       parser.ordinaryChar('\t');
       parser.ordinaryChar('\r');
       parser.ordinaryChar('\n');
       parser.nextToken();
       break;
     case CONTENT:
       delim = delims[CONTENT].charAt(0);
       if (parser.ttype == StreamTokenizer.TT_WORD) {
         // The first word was read before entities were split out, so its entities are replaced here.
         Matcher m = entity.matcher(parser.sval);
         while (m.find())
           m.appendReplacement(sbuff, Matcher.quoteReplacement(entities.containsKey(m.group()) ? (String)entities.get(m.group()) : m.group()));
         m.appendTail(sbuff);
         parser.nextToken();
       }
       break;
     default:
       delim = delims[META].charAt(0);
       parser.nextToken();
       break;
   }
   String match = null;
   String enty = null;
   char c;
   while (parser.ttype != delim) {
     switch (parser.ttype) {
       case StreamTokenizer.TT_WORD: sbuff.append(parser.sval); break;
       case '\t':
       case '\r':
       case '\n':sbuff.append(' '); break;
       case StreamTokenizer.TT_EOF:
         throw new RuntimeException ("xml syntax error: EOF before end of token: "+context());
       case '{':
       case '&':
         c = (char)parser.ttype;
         if (parser.nextToken() == StreamTokenizer.TT_WORD) {
           (match = c + parser.sval).toString();
           c = (char)parser.nextToken();
           // An entity counts only when a ';' or '}' follows its name. "&lt;" becomes "<", an
           // unknown "&foo;" is kept as written, and text that is not an entity is copied
           // unchanged.
           if (closeEntity.indexOf(c) >= 0) {
             match += c;
             sbuff.append((enty = (String)entities.get(match)) != null ? enty : match);
           } else {
             sbuff.append(match);
             parser.pushBack();
           }
         } else {
           sbuff.append(c);
           parser.pushBack();
         }
         break;
       default: sbuff.append((char)parser.ttype);
     }
     parser.nextToken();
   }
   // The '<' that ended the text starts the next tag, and the '>' that ended a declaration is read
   // by next(), so either is pushed back.
   if (ltype != VALUE)
     parser.pushBack();
   // The text up to the delimiter has been consumed, so next() must not skip again.
   endMatch = null;
   for (int x = 0; x < whitespace.length; x++) {
     parser.whitespaceChars(whitespace[x], whitespace[x]);
   }
   for (int x = 0; x < entityDelim.length; x++) {
     parser.wordChars(entityDelim[x], entityDelim[x]);
   }
   String result = sbuff.toString();
   // Element text is trimmed; attribute values keep their spaces.
   if (ltype == CONTENT)
     result = result.trim();
   return(result);
 }
 private static final char[] delimiters = delimStr.toCharArray();
 private static final char[] whitespace = whiteStr.toCharArray();
 private static final char[] entityDelim = (openEntity+closeEntity).toCharArray();
 private static final String[] quote = {"\"", "'"};
 private static final String quotes = quote[0] + quote[1];
 /**
  * End markers indexed by type code, shared by all instances.
  */
 private static final String[] delims = new String[11];
 /**
  * Matches an entity inside text already read: an opening & or {, a name, then ; or }.
  */
 private static final Pattern entity = Pattern.compile("[&{][^&{;}]+[;}]");
}

/*
 * Holds one response parsed by HTTPUtils.checkRawHTTP: the status code, the headers, the raw bytes
 * and the extracted body. Headers are kept twice: a map keyed by lowercased name for
 * case-insensitive lookup, and a list of original-case names in arrival order.
 */
package edu.berkeley.icsi.netalyzr.tests.http;

import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HttpResponse {
  private Hashtable headers = new Hashtable();
  private List headerList = new LinkedList();
  /**
   * Stays 0 until setResponseCode is called.
   */
  private int code = 0;
  private byte[] entity = null;
  private byte[] rawContent = null;
  private int setContentLengthValue = -1;
  
  
  public HttpResponse(){
	
  }
  
  public void addHeader(String key, String val) {
    // trim whitespace from key and value
    key = key.replaceFirst("^\\s+", "");
    key = key.replaceFirst("\\s+$", "");
    val = val.replaceFirst("^\\s+", "");
    val = val.replaceFirst("\\s+$", "");
    // A repeated header name replaces the earlier value in the map, while the list keeps both
    // names.
    headers.put(key.toLowerCase(), val);
    headerList.add(key);
  }
  
  public String getHeader(String key){
	  return (String)headers.get(key.toLowerCase());
  }
  
  public Map getHeaderFields(){
	  return headers;
  }
  
  public List getHeaderList(){
    return headerList;
  }
  
  public int getContentLength() {
    // A readable Content-Length header wins; the value passed to setContentLength is used only
    // when that header is missing or unreadable, and -1 means unknown.
    int to_return = Utils.parseInt(getHeader("content-length"));
    if(to_return < 0){
      to_return = setContentLengthValue;
    }
    return to_return;
  }
  
  public void setContentLength(int length) {
    setContentLengthValue = length;
  }
  
  public void setResponseCode(int code){
	  this.code = code;
  }
  
  public int getResponseCode(){
	  return code;
  }
  
  public void setEntity(byte[] entityBuffer){
	  entity = entityBuffer;
  }
  
  public byte[] getEntity(){
	  return entity;
  }
  
  public void setRawContent(byte[] content) {
    rawContent = content;
  }
  
  public byte[] getRawContent() {
    return rawContent;
  }
}

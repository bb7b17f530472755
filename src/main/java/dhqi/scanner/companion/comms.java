/*
 * Maintains one TCP link for a B4J app, either dialing out as a client through _connect and
 * _sock_connected or accepting clients as a server through the InitializeConnectToMe resumable
 * loop. Both paths wrap the socket in AsyncStreams with the "astream" prefix, so the _astream_*
 * methods handle its data and close events. Each event goes to the object in _callbackobject,
 * under a sub name made from _eventname plus a suffix, and only if that sub exists. In text mode,
 * incoming UTF-8 is buffered until an "<EOD>" terminator; in byte mode each chunk is passed on as
 * received. _initialize must run first, because it builds the BA and resets every field.
 */
package dhqi.scanner.companion;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.SocketWrapper;
import anywheresoftware.b4a.randomaccessfile.AsyncStreams;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;

import java.lang.reflect.Method;
import java.util.HashMap;

public class comms extends B4AClass.ImplB4AClass
    implements BA.SubDelegator {
	/**
	 * Static, so it is shared by all instances: the first instance loads the sub table by
	 * reflection and each later instance reuses it.
	 */
	public static HashMap<String, Method> htSubs;
public Common __c = null;
public JFX _jfx = null;
public SocketWrapper _socket = null;
public AsyncStreams _astreams = null;
public Object _callbackobject = null;
public String _eventname = "";
public StringBuilderWrapper _databuffer = null;
/**
 * In server mode this is advanced past ports that fail to bind, so after startup it holds the port
 * actually bound.
 */
public long _port = 0L;
public SocketWrapper.ServerSocketWrapper _serversocket = null;
/**
 * Set true by _setcallback and cleared once the server has reported its IP; _astream_terminated
 * reads it.
 */
public boolean _reconnectpending = false;
/**
 * When it equals _gettypestring() the link uses "<EOD>"-framed text; any other value means raw
 * bytes.
 */
public String _datatype = "";
public String _tag = "";
public boolean _connected = false;
public main _main = null;
public httputils2service _httputils2service = null;
public b4xcollections _b4xcollections = null;

/**
 * The FxBA is created only when none exists, so a repeated _initialize keeps the same BA;
 * class_globals then resets all fields, by reflection in shell mode and through a raised event
 * otherwise.
 */
private void innerInitialize(BA ba) throws Exception {
    if (this.ba == null) {
        this.ba = new FxBA("dhqi.scanner.companion", "dhqi.scanner.companion.comms", this);
        if (htSubs == null) {
            this.ba.loadHtSubs(this.getClass());
            htSubs = this.ba.htSubs;
        }
        this.ba.htSubs = htSubs;

    }
    if (BA.isShellModeRuntimeCheck(this.ba))
        this.getClass().getMethod("_class_globals", dhqi.scanner.companion.comms.class).invoke(this, new Object[] {null});
    else
        this.ba.raiseEvent2(null, true, "class_globals", false);
}

/**
 * Errors only log and then defer to _astream_terminated, so the callback sees the same events as
 * on a normal close.
 */
public String _astream_error() throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("82490369","Error... Terminating stream",0);
_astream_terminated();
return "";
}
public String _astream_newdata(byte[] _buffer) throws Exception{
if ((_datatype).equals(_gettypestring())) { 
// TCP may split one message over several chunks, so text accumulates across calls until the
// terminator arrives.
_databuffer.Append(anywheresoftware.b4a.keywords.Common.BytesToString(_buffer,0,_buffer.length,"UTF-8"));
anywheresoftware.b4a.keywords.Common.LogImpl("82424839",_databuffer.ToString(),0);
// "<EOD>" marks the end of a complete string message
if (_databuffer.ToString().endsWith("<EOD>")==anywheresoftware.b4a.keywords.Common.True) { 
// Strips the five-character terminator: "ABC<EOD>" has length 8, and Remove(3,8) leaves "ABC".
_databuffer.Remove(_databuffer.getLength()-"<EOD>".length(),_databuffer.getLength());
// Both text events are optional and looked up by name; the Sender variant also passes this
// instance so one handler can tell several links apart.
if (anywheresoftware.b4a.keywords.Common.SubExists(ba,_callbackobject,_eventname+"_DataReceived")) { 
anywheresoftware.b4a.keywords.Common.CallSubNew2(ba,_callbackobject,_eventname+"_DataReceived",_databuffer.ToString());};
if (anywheresoftware.b4a.keywords.Common.SubExists(ba,_callbackobject,_eventname+"_DataReceivedSender")) { 
anywheresoftware.b4a.keywords.Common.CallSubNew3(ba,_callbackobject,_eventname+"_DataReceivedSender",_databuffer.ToString(),this);};
// The buffer is cleared only after a complete message, so partial text survives until the next
// chunk.
_databuffer.Remove(0,_databuffer.getLength());
 };
 }else {
if (anywheresoftware.b4a.keywords.Common.SubExists(ba,_callbackobject,_eventname+"_DataReceivedBytes")) { 
anywheresoftware.b4a.keywords.Common.CallSubNew2(ba,_callbackobject,_eventname+"_DataReceivedBytes",_buffer);};
if (anywheresoftware.b4a.keywords.Common.SubExists(ba,_callbackobject,_eventname+"_DataReceivedBytesSender")) { 
anywheresoftware.b4a.keywords.Common.CallSubNew3(ba,_callbackobject,_eventname+"_DataReceivedBytesSender",_buffer,this);};
 };
return "";
}
public String _astream_terminated() throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("82555905","Terminated",0);
// The flag is cleared and Connected(false) raised before Disconnected, and only then is the stream
// closed.
_connected = anywheresoftware.b4a.keywords.Common.False;
_raiseconnected();
if (anywheresoftware.b4a.keywords.Common.SubExists(ba,_callbackobject,_eventname+"_Disconnected")) { 
anywheresoftware.b4a.keywords.Common.CallSubNew(ba,_callbackobject,_eventname+"_Disconnected");};
_astreams.Close();
// When pending, _disconnect also closes the socket and raises Connected(false) again, then
// _setcallback reinstalls the same target and leaves the flag set.
if (_reconnectpending) { 
_disconnect();
_setcallback(_callbackobject,_eventname);
 };
return "";
}
public String  _class_globals() throws Exception{
_jfx = new JFX();
_socket = new SocketWrapper();
_astreams = new AsyncStreams();
_callbackobject = new Object();
_eventname = "";
_databuffer = new StringBuilderWrapper();
_port = 0L;
_serversocket = new SocketWrapper.ServerSocketWrapper();
_reconnectpending = false;
_datatype = "TypeString";
_tag = "";
_connected = false;
return "";
}
/**
 * Closing first releases any earlier stream and socket before the socket is reused; the connect is
 * asynchronous with a 30000 ms timeout, and its result arrives in _sock_connected through the
 * "sock" prefix.
 */
public String _connect(String _ipaddress,long _portnumber) throws Exception{
_disconnect();
_socket.Initialize("sock");
_port = _portnumber;
anywheresoftware.b4a.keywords.Common.LogImpl("82293766",_ipaddress+":"+BA.NumberToString(_portnumber),0);
_socket.Connect(ba,_ipaddress,(int) (_port),30000);
return "";
}
public String _disconnect() throws Exception{
// Each close has its own try, so a failure closing the stream still lets the socket close; errors
// are only logged, and Connected(false) is raised in every case.
try { 
_astreams.Close();
 } 
       catch (Exception e5) {
			ba.setLastException(e5);
anywheresoftware.b4a.keywords.Common.LogImpl("82162692",BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba)),0);
 };
try { 
_socket.Close();
 } 
       catch (Exception e10) {
			ba.setLastException(e10);
anywheresoftware.b4a.keywords.Common.LogImpl("82162698",BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba)),0);
 };
_connected = anywheresoftware.b4a.keywords.Common.False;
_raiseconnected();
return "";
}
/**
 * Rebinds on the stored _port with the "server" prefix but does not call Listen; the accept loop
 * calls Listen on each pass. Failures are only logged.
 */
public String _restartserver() throws Exception{
try { 
_serversocket.Close();
_serversocket.Initialize(ba,(int) (_port),"server");
 } 
       catch (Exception e4) {
			ba.setLastException(e4);
anywheresoftware.b4a.keywords.Common.LogImpl("82228229",BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba)),0);
 };
return "";
}
public String  _getdatatype() throws Exception{
return _datatype;
}
public String  _gettypebytearray() throws Exception{
return "TypeByteArray";
}
public String  _gettypestring() throws Exception{
return "TypeString";
}
public String  _getmyip() throws Exception{
return _serversocket.GetMyIP();
}
public boolean  _isconnected() throws Exception{
return _connected;
}
public String  _getport() throws Exception{
return BA.NumberToString(_port);
}
/**
 * Must precede all other calls: the buffer needs Initialize before _astream_newdata can append to
 * it.
 */
public String  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
anywheresoftware.b4a.keywords.Common.LogImpl("81835010","* * * * New events have been added and changed the old definition of the received data event !!! WATCH IT!!!!! * * * *",0);
_databuffer.Initialize();
return "";
}
/**
 * Replaces the target and prefix for every later event and marks a reconnect as pending.
 */
public String _setcallback(Object _callbackobject1,String _eventname1) throws Exception{
_callbackobject = _callbackobject1;
_eventname = _eventname1;
_reconnectpending = anywheresoftware.b4a.keywords.Common.True;
return "";
}
public void  _initializeconnecttome(final Object _callbackobject,final int _port,String _receiveddataeventname) throws Exception{
// Runs synchronously until the first WaitFor and then returns to the caller.
ResumableSub_InitializeConnectToMe rsub = new ResumableSub_InitializeConnectToMe(this,_callbackobject,_port,_receiveddataeventname);
rsub.resume(ba, null);
}
// Binds the server socket to the first free port from the given one upwards, then keeps listening for connections
public static class ResumableSub_InitializeConnectToMe extends BA.ResumableSub {
public ResumableSub_InitializeConnectToMe(dhqi.scanner.companion.comms parent,Object _callbackobject,int _port,String _receiveddataeventname) {
this.parent = parent;
this._callbackobject = _callbackobject;
this._port = _port;
this._receiveddataeventname = _receiveddataeventname;
}
dhqi.scanner.companion.comms parent;
Object _callbackobject;
int _port;
String _receiveddataeventname;
/**
 * Ends the bind loop; _successful and _newsocket are filled from the WaitFor result in case 30.
 */
boolean _bfoundfreeport = false;
boolean _successful = false;
SocketWrapper _newsocket = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    // Each case sets the next state and breaks back into this loop; catchState is the state an
    // exception jumps to, and 0 means rethrow.
    while (true) {
        try {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
parent._callbackobject = _callbackobject;
parent._eventname = _receiveddataeventname;
parent._port = _port;
_bfoundfreeport = parent.__c.False;
if (true) break;

case 1:
this.state = 10;
// Tries ports upward to 65535; for example, if 5000 is busy, case 8 moves to 5001 and case 9
// returns here to retry.
while (_bfoundfreeport==parent.__c.False && parent._port<=65535) {
this.state = 3;
if (true) break;
}
if (true) break;

case 3:
this.state = 4;
if (true) break;

case 4:
this.state = 9;
// Setting catchState 8 before binding sends a bind exception to case 8 instead of out of the
// method.
this.catchState = 8;
this.state = 6;
if (true) break;

case 6:
this.state = 9;
this.catchState = 8;
parent._serversocket.Initialize(ba,(int) (parent._port),"server");
// Reached only if Initialize did not throw.
_bfoundfreeport = parent.__c.True;
if (true) break;

case 8:
// port could not be bound, try the next one
this.state = 9;
this.catchState = 0;
parent.__c.LogImpl("81966094",BA.ObjectToString(parent.__c.LastException(ba)),0);
parent._port = parent._port+1;
if (true) break;

case 9:
this.state = 1;
this.catchState = 0;
if (true) break;

case 10:
this.state = 13;
// The optional ServerGotIP event gets the IP and the bound port, for example 5001 after 5000 was
// skipped.
if (parent.__c.SubExists(ba,parent._callbackobject,_receiveddataeventname+"_ServerGotIP")) { 
this.state = 12;
}if (true) break;

case 12:
this.state = 13;
parent.__c.CallSubNew3(ba,parent._callbackobject,_receiveddataeventname+"_ServerGotIP",parent._serversocket.GetMyIP(),parent._port);
 if (true) break;

case 13:
this.state = 14;
parent._reconnectpending = parent.__c.False;
if (true) break;

case 14:
this.state = 29;
// Accepts clients forever; state 29 is not reached from inside this loop.
while (parent.__c.True) {
this.state = 16;
if (true) break;
}
if (true) break;

case 16:
this.state = 17;
// Listen is re-armed on each pass because it yields one connection; WaitFor suspends here, and
// execution resumes in case 30 with the event arguments.
parent._serversocket.Listen();
parent.__c.WaitFor("server_newconnection", ba, this, null);
this.state = 30;
return;

case 17:
this.state = 28;
if (_successful) { 
this.state = 19;
}else {
this.state = 27;
}if (true) break;

case 19:
this.state = 20;
parent._connected = parent.__c.True;
// The stream is rebuilt on the newly accepted socket each time through the loop, after the earlier
// client's stream and socket are closed.
parent._astreams.Close();
parent._astreams.Initialize(ba,_newsocket.getInputStream(),_newsocket.getOutputStream(),"astream");
if (true) break;

case 20:
this.state = 25;
// The "Ok" greeting follows the current mode: framed with "<EOD>" in text mode and raw in byte
// mode.
if ((parent._getdatatype()).equals(parent._gettypestring())) { 
this.state = 22;
}else {
this.state = 24;
}if (true) break;

case 22:
this.state = 25;
parent._sendstring("Ok");
 if (true) break;

case 24:
this.state = 25;
parent._sendbytes("Ok".getBytes("UTF8"));
 if (true) break;

case 25:
this.state = 28;
 if (true) break;

case 27:
this.state = 28;
// A failed accept is logged and the loop continues to listen.
parent.__c.LogImpl("81966128","Server creation unsuccessful",0);
parent._connected = parent.__c.False;
 if (true) break;

case 28:
this.state = 14;
// After each accept attempt, Connected is raised with the current flag before looping back to
// Listen.
parent._raiseconnected();
 if (true) break;

case 29:
this.state = -1;
if (true) break;

case 30:
this.state = 17;
// The indexes follow the parameter order of _server_newconnection.
_successful = (boolean) result[0];
_newsocket = (anywheresoftware.b4a.objects.SocketWrapper) result[1];
if (true) break;

            }
        }
        catch (Exception e) {
            // With catchState 0 the exception propagates; otherwise it is stored as LastException
            // so case 8 can log it.
            if (this.catchState == 0)
                throw e;
            else {
                this.state = this.catchState;
                ba.setLastException(e);
            }
        }
    }
}
}
// Target of the Wait For in InitializeConnectToMe
public void  _server_newconnection(boolean _successful,SocketWrapper _newsocket) throws Exception{
}
/**
 * The terminator lets a text-mode receiver find the message end: "Ok" goes out as the 7 bytes
 * "Ok<EOD>". Write errors are logged, not thrown.
 */
public boolean  _sendstring(String _data) throws Exception{
try { 
_astreams.Write((_data+"<EOD>").getBytes("UTF8"));
 } 
       catch (Exception e8) {
			ba.setLastException(e8);
anywheresoftware.b4a.keywords.Common.LogImpl("82031621",BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba)),0);
 };
return false;
}
/**
 * Sent without framing, so the receiver sees only chunk boundaries.
 */
public boolean  _sendbytes(byte[] _data) throws Exception{
try { 
_astreams.Write(_data);
 } 
       catch (Exception e7) {
			ba.setLastException(e7);
anywheresoftware.b4a.keywords.Common.LogImpl("82097156",BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba)),0);
 };
return false;
}
/**
 * Expected to be the value of _gettypestring() or _gettypebytearray(); any other string is treated
 * as byte mode by _astream_newdata and by the server greeting.
 */
public String  _setdatatype(String _type) throws Exception{
_datatype = _type;
return "";
}
public String  _raiseconnected() throws Exception{
// Raised only when the callback defines it, and it passes the current _connected value.
if (anywheresoftware.b4a.keywords.Common.SubExists(ba,_callbackobject,_eventname+"_Connected")) { 
anywheresoftware.b4a.keywords.Common.CallSubNew2(ba,_callbackobject,_eventname+"_Connected",_connected);};
return "";
}
/**
 * Only a successful connect changes state; the Connected event fires once the stream is set up.
 */
public String _sock_connected(boolean _connect) throws Exception{
if (_connect) { 
_connected = _connect;
// The "astream" prefix routes this stream's data and close events to the _astream_* methods.
_astreams.Initialize(ba,_socket.getInputStream(),_socket.getOutputStream(),"astream");
_raiseconnected();
anywheresoftware.b4a.keywords.Common.LogImpl("82359301","Connected to Server",0);
 };
return "";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}

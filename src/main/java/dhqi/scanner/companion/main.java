package dhqi.scanner.companion;

import anywheresoftware.b4a.BA;

public class main {
public static BA ba;
public static comms _comms = null;

public static void main(String[] args) throws Exception{
ba = new BA("dhqi.scanner.companion", "dhqi.scanner.companion.main", null);
// The start runs on the one event thread, which then keeps the program running for the events.
BA.loop.submit(() -> _appstart(args)).get();
}
public static String  _appstart(String[] _args) throws Exception{
_comms = new comms();
_comms._initialize(ba);
// Serves from the port given as the first argument, or from 51042.
_comms._initializeconnecttome(main.class,_args.length>0 ? Integer.parseInt(_args[0]) : 51042,"comms");
return "";
}
public static String  _comms_servergotip(String _ip,long _port) throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("0131073","Listening on "+_ip+":"+BA.NumberToString(_port),0);
return "";
}
public static String  _comms_connected(boolean _isconnected) throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("0196609","Connected: "+String.valueOf(_isconnected),0);
return "";
}
public static String  _comms_datareceived(String _text) throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("0262145","Received: "+_text,0);
return "";
}
}

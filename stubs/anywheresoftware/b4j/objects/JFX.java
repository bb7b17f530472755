// Stand-in for B4J's jFX library: comms only holds one, and calls nothing on it.
package anywheresoftware.b4j.objects;

public class JFX {
}

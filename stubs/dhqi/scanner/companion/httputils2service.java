// Stand-in for the B4X library module HttpUtils2Service: comms only declares a field of it.
package dhqi.scanner.companion;

public class httputils2service {
}

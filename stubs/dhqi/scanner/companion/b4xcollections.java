// Stand-in for the B4X library module B4XCollections: comms only declares a field of it.
package dhqi.scanner.companion;

public class b4xcollections {
}

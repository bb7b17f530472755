// Stand-in for B4J's jCore library (StringBuilder), written from this project's calls alone.
package anywheresoftware.b4a.keywords;

public class StringBuilderWrapper {
    private StringBuilder sb;

    public void Initialize() {
        sb = new StringBuilder();
    }

    public void Append(String text) {
        sb.append(text);
    }

    public String ToString() {
        return sb.toString();
    }

    public void Remove(int start, int end) {
        sb.delete(start, end);
    }

    public int getLength() {
        return sb.length();
    }
}

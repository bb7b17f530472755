// Stand-in for B4J's jCore library (the base of a class module), written from this project's calls alone.
package anywheresoftware.b4a;

public interface B4AClass {
    abstract class ImplB4AClass implements B4AClass {
        public BA ba;
    }
}

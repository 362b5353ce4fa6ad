// Stand-in for the host engine's standard message codec (the engine isn't served): messages stay
// plain Java objects, so it only names the codec a view factory is built with.
package u6;

public final class q_2 {
  public static final q_2 a = new q_2();

  private q_2() {}
}

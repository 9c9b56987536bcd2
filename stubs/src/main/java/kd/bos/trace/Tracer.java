// Stand-in for the host platform: tracing. Spans are not recorded here.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return () -> { };
    }
}

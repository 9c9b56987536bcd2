// Stand-in for the host platform: a traced span of work; closing it ends the span.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
    @Override
    void close();
}

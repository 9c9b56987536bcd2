// Replacement for the shared module: the context of a payment-plan calculation.
package kd.mpscmm.msbd.common.context;

public class CommonContext {
}

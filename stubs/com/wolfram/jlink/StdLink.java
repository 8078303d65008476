// Stand-in for the kernel's link (its Java link library); the kernel supplies the real one at run time.
package com.wolfram.jlink;

public class StdLink {
    /**
     * This stub prints each expression instead of sending it, and discardAnswer does nothing. The
     * real getLink gives null outside a kernel call.
     */
    private static final KernelLink LINK = new KernelLink() {
        public void evaluate(String expr) {
            System.out.println(expr);
        }

        public void discardAnswer() {
        }
    };

    public static KernelLink getLink() {
        return LINK;
    }
}

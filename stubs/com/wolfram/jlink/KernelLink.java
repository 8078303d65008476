// Stand-in for the kernel's link (its Java link library); the kernel supplies the real one at run time.
package com.wolfram.jlink;

public interface KernelLink {
    /**
     * The real KernelLink's evaluate and discardAnswer declare MathLinkException; this stub
     * declares none.
     */
    void evaluate(String expr);

    void discardAnswer();
}

/*
 * Command-line entry point whose main method performs no steps.
 */
package com.mellano.aif.tools.wsdl.modularity;

public class WsdlPostProcessor {

    public static void main(String[] args) {

    }

}

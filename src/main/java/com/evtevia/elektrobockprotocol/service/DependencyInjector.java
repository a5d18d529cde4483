/*
 * Keeps one static Dagger object graph and injects members through it; setGraph must be called
 * before inject.
 */
package com.evtevia.elektrobockprotocol.service;

import dagger.ObjectGraph;

public class DependencyInjector {
    private static ObjectGraph mGraph;

    public static void setGraph(final ObjectGraph graph) {
        mGraph = graph;
    }

    public static void inject(Object object) {
        mGraph.inject(object);
    }
}

/*
 * Directed graph that also maps integer ids to vertices, building each vertex by reflection
 * through a public constructor that takes one Integer. addIndexedEdge creates any missing
 * endpoints by id, passes id1's vertex and then id2's to connect, and assigns the edge id.
 */
package org.melvevo.indexed;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.ixtero.data.IndexedElement;
import org.melvevo.EdgeFactory;
import org.melvevo.impl.BaseDirectedGraph;
import org.melvevo.impl.ClassEdgeFactory;

public class SimpleIndexedDirectedGraph
        <V extends IndexedElement, E extends IdentifiedEdge> extends BaseDirectedGraph<V, E>
        implements IndexedDirectedGraph<V, E> {

    private static final org.slf4j.Logger log =
            org.slf4j.LoggerFactory.getLogger(SimpleIndexedDirectedGraph.class);

    private final Map<Integer, V> vertexMap = new HashMap<Integer, V>();
    private Constructor<? extends V> vertexConstructor;

    public SimpleIndexedDirectedGraph(Class<? extends V> vertexClass,
                                      Class<? extends E> edgeClass) {
        this(vertexClass, new ClassEdgeFactory<V, E>(edgeClass));
    }

    public SimpleIndexedDirectedGraph(
            Class<? extends V> vertexClass,
            EdgeFactory<V, E> edgeFactory
    ) {
        super(edgeFactory);
        try {
            // If this lookup fails, the error is only logged and vertexConstructor stays null.
            // Each later addVertexWithId call then fails inside its try and returns false.
            vertexConstructor = vertexClass.getConstructor(Integer.class);
        } catch (NoSuchMethodException e) {
            log.error("The vertex must have a V(Integer) constructor.", e);
        } catch (SecurityException e) {
            log.debug(e.toString());
        }
    }

    public boolean addVertexWithId(int id) {
        // A duplicate id throws before the try, so the catch below never hides it.
        if (vertexMap.containsKey(id)) {
            throw new IllegalStateException("This vertex has already been added!");
        }
        try {
            V vertex = vertexConstructor.newInstance(id);
            // The id is mapped before addVertex runs, so the map keeps the vertex even if
            // addVertex returns false.
            vertexMap.put(id, vertex);
            return addVertex(vertex);
        } catch (Exception e) {
            log.error("Could not create vertex with id " + id, e);
            return false;
        }
    }

    public V findVertex(int id) {
        return vertexMap.get(id);
    }

    @Override
    public V getVertex(int id) {
        return findVertex(id);
    }

    @Override
    public E addIndexedEdge(int id1, int id2, int edgeId) {
        V source = findVertex(id1);
        if (!containsVertex(source)) {
            addVertexWithId(id1);
        }
        V target = findVertex(id2);
        if (!containsVertex(target)) {
            addVertexWithId(id2);
        }
        // A failed creation leaves the id unmapped, so this check turns it into an exception
        // naming the edge id.
        if (findVertex(id1) == null || findVertex(id2) == null) {
            throw new IllegalStateException("Could not create the vertices of edge " + edgeId);
        }
        IdentifiedEdge edge = connect(findVertex(id1), findVertex(id2));
        edge.setId(edgeId);
        return (E) edge;
    }

}

/*
 * Undirected graph that also maps integer ids to vertices, creating each one reflectively through
 * a public constructor that takes a single Integer. addIndexedEdge builds absent endpoints from
 * their ids, hands id1's vertex and then id2's to connect, and stamps the edge with its id.
 */
package org.melvevo.indexed;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.ixtero.data.IndexedElement;
import org.melvevo.EdgeFactory;
import org.melvevo.impl.BaseUndirectedGraph;
import org.melvevo.impl.ClassEdgeFactory;

public class SimpleIndexedUndirectedGraph<V extends IndexedElement, E extends IdentifiedEdge>
        extends BaseUndirectedGraph<V, E>
        implements IndexedUndirectedGraph<V, E> {

    private static final org.slf4j.Logger log =
            org.slf4j.LoggerFactory.getLogger(SimpleIndexedUndirectedGraph.class);

    private final Map<Integer, V> vertexMap = new HashMap<Integer, V>();
    private Constructor<? extends V> vertexConstructor;

    public SimpleIndexedUndirectedGraph(Class<? extends V> vertexClass,
                                        Class<? extends E> edgeClass) {
        this(vertexClass, new ClassEdgeFactory<V, E>(edgeClass));
    }

    public SimpleIndexedUndirectedGraph(
            Class<? extends V> vertexClass,
            EdgeFactory<V, E> edgeFactory) {
        super(edgeFactory);
        try {
            // When this lookup fails, the error is only logged and vertexConstructor remains null.
            // Every later addVertexWithId call then fails inside its try block and returns false.
            vertexConstructor = vertexClass.getConstructor(Integer.class);
        } catch (NoSuchMethodException e) {
            log.error("The vertex must have a V(Integer) constructor.", e);
        } catch (SecurityException e) {
            log.debug(e.toString());
        }
    }

    public boolean addVertexWithId(int id) {
        // A repeated id throws before the try, so the catch below cannot swallow it.
        if (vertexMap.containsKey(id)) {
            throw new IllegalStateException("This vertex has already been added!");
        }
        try {
            V vertex = vertexConstructor.newInstance(id);
            // The id goes into the map before addVertex, so the map still holds the vertex when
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
        // A vertex whose creation failed never reaches the map, so this check raises it as an
        // exception that names the edge id.
        if (findVertex(id1) == null || findVertex(id2) == null) {
            throw new IllegalStateException("Could not create the vertices of edge " + edgeId);
        }
        IdentifiedEdge edge = connect(findVertex(id1), findVertex(id2));
        edge.setId(edgeId);
        return (E) edge;
    }
}

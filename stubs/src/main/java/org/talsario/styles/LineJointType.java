/* Stand-in for the map renderer (native map SDK): a style class missing from the SDK wrappers, over SwigHeap. */
package org.talsario.styles;

public enum LineJointType {
    LINE_JOINT_TYPE_ROUND
}

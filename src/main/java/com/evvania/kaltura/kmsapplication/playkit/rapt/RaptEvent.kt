/*
 * Defines a PlayKit event type for RAPT: NodeChanged carries a node and reports NODE_CHANGED as
 * its eventType.
 */
package com.evvania.kaltura.kmsapplication.playkit.rapt

import com.kaltura.playkit.PKEvent
import com.evvania.kaltura.kmsapplication.data.rapt.Node

open class RaptEvent(val type: Type) : PKEvent {

    enum class Type {
        NODE_CHANGED
    }

    override fun eventType(): Enum<*> {
        return type
    }

    class NodeChanged(val node: Node) : RaptEvent(Type.NODE_CHANGED)
}

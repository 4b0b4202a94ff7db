/*
 * Mutable payment-order record whose string fields all default to empty.
 */
package com.lanvifen.race.entity

/**
 * The generated equals, hashCode and copy cover only these nine fields, not state inherited from
 * BaseEntity.
 */
data class PayOrderEntity(
    var approach: String = "",
    var message: String = "",
    var objectData: String = "",
    var orderId: String = "",
    var payBody: String = "",
    var timestamp: String = "",
    var totalCost: String = "",
    var validity: String = "",
    var weChatAppID: String = ""
) : BaseEntity()

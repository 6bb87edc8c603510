// Stand-in for Paper's io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation.
package io.papermc.paper.datacomponent.item.consumable;

public enum ItemUseAnimation { EAT, DRINK }

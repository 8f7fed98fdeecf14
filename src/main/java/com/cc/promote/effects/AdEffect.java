package com.cc.promote.effects;

/**
 * An effect played on a shown promotion ad.
 */
public interface AdEffect {
}

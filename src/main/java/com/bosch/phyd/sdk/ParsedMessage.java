package com.bosch.phyd.sdk;

/**
 * A message decoded from received bytes; describe gives a readable breakdown.
 */
interface ParsedMessage {

    String describe();

}

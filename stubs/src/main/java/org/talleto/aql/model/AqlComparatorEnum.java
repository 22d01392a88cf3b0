// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql.model;

// In matches/notMatches patterns '*' stands for any characters and '?' for one character.
public enum AqlComparatorEnum {
    equals, matches, notMatches, lessEquals
}

/*
 * Whether an event adds the user to the listed groups or removes them.
 */
package br.com.dorveto.idp.client;

public enum MembershipOperation {
  ADD,
  REMOVE
}

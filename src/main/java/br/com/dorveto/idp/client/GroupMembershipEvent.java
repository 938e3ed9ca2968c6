/*
 * Immutable membership change for one user: the groups, the add or remove operation, when it
 * happened, and why.
 */
package br.com.dorveto.idp.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record GroupMembershipEvent(
    @JsonProperty("request_id") UUID requestId,
    @JsonProperty("user_id") String userId,
    List<String> groups,
    MembershipOperation event,
    @JsonProperty("occurred_at") Instant occurredAt,
    String reason) {}

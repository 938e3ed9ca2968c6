/*
 * Checks that the membership publisher sends each event as JSON keyed by user id, both against a
 * real in-process Kafka broker and against a mock producer. The first test publishes one event per
 * operation, then reads the topic back with a plain consumer and compares field by field. The
 * second test drives failures through a manual-completion mock to show that errors surface through
 * the returned stage, or as a direct exception for null input.
 */
package br.com.dorveto.idp.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.Test;

class MembershipEventPublisherTest {
  /**
   * Shared by every event so that the expected JSON can embed the same request id.
   */
  private static final UUID ID = UUID.randomUUID();

  /**
   * Timestamp, user, groups and reason are fixed, so the events differ only in their operation.
   */
  private static GroupMembershipEvent event(final MembershipOperation operation) {
    return new GroupMembershipEvent(ID, "alice", List.of("admins", "ops"), operation,
        Instant.parse("2026-12-17T10:15:30Z"), "onboarding");
  }

  @Test
  void publishesJsonKeyedByUserIdToKafka() throws Exception {
    // A single combined broker/controller node is enough for one topic with partition 0.
    try (var cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
        .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()).build()) {
      cluster.format();
      cluster.startup();
      final Properties properties = cluster.clientProperties();
      properties.put("value.serializer", StringSerializer.class.getName());
      // The snapshot lets the test assert that the publisher leaves the caller's properties
      // unchanged, even with a value.serializer entry already present.
      final Properties before = (Properties) properties.clone();
      final List<RecordMetadata> sent = new ArrayList<>();
      try (var publisher = new MembershipEventPublisher(properties, "members")) {
        for (final MembershipOperation operation : MembershipOperation.values()) {
          // Each send is awaited for up to 30 s in turn, which is why the offsets come out as 0
          // and 1 on partition 0.
          sent.add(publisher.publish(event(operation)).toCompletableFuture().get(30, SECONDS));
        }
      }
      assertEquals(before, properties);
      assertEquals("[members-0@0, members-0@1]", sent.toString());

      final var partition = new TopicPartition("members", 0);
      try (var consumer = new KafkaConsumer<>(
          properties, new StringDeserializer(), new StringDeserializer())) {
        consumer.assign(List.of(partition));
        // Manual assignment plus seek reads from offset 0 without a consumer group id.
        consumer.seekToBeginning(List.of(partition));
        final var records = consumer.poll(Duration.ofSeconds(30)).records(partition);
        assertEquals(2, records.size());
        for (int i = 0; i < 2; i++) {
          assertEquals("alice", records.get(i).key());
          // Trees are compared so that field order and whitespace in the produced JSON don't
          // matter.
          assertEquals(new ObjectMapper().readTree("""
              {"request_id": "%s", "user_id": "alice", "groups": ["admins", "ops"], "event": "%s",
               "occurred_at": "2026-12-17T10:15:30Z", "reason": "onboarding"}"""
              .formatted(ID, MembershipOperation.values()[i])),
              new ObjectMapper().readTree(records.get(i).value()));
        }
      }
    }
  }

  @Test
  void failuresCompleteTheStageAndCloseClosesTheProducer() {
    // With auto-complete off, sends stay pending until errorNext resolves them.
    final var producer = new MockProducer<>(
        false, null, new StringSerializer(), new ByteArraySerializer());
    final var publisher = new MembershipEventPublisher(producer, new ObjectMapper(), "members");
    // A bare ObjectMapper cannot write an Instant, so serialization fails. getNow(null) works only
    // because publish has already completed the stage, and the empty history shows nothing was
    // sent.
    assertInstanceOf(JsonProcessingException.class,
        publisher.publish(event(MembershipOperation.ADD)).toCompletableFuture()
            .handle((metadata, error) -> error).getNow(null));
    assertTrue(producer.history().isEmpty());

    final var stage = new MembershipEventPublisher(producer,
        new ObjectMapper().findAndRegisterModules(), "members")
        .publish(event(MembershipOperation.REMOVE)).toCompletableFuture();
    final IllegalStateException failure = new IllegalStateException("broker down");
    // This fails the pending REMOVE send, and the stage must carry that exact exception instance.
    producer.errorNext(failure);
    assertSame(failure, stage.handle((metadata, error) -> error).getNow(null));

    // Null is rejected by throwing at once, not by a failed stage.
    assertEquals("event", assertThrows(NullPointerException.class,
        () -> publisher.publish(null)).getMessage());
    publisher.close();
    assertTrue(producer.closed());
  }
}

/*
 * Serializes membership events to JSON and sends them to one Kafka topic, keyed by user ID. The
 * public constructor builds a producer that always uses String keys and byte-array values, and a
 * mapper that writes Java time values as text. The package-private constructor takes both
 * directly. publish reports both serialization errors and send failures through the returned stage
 * instead of throwing them. close releases the producer that both constructors hand to this
 * instance.
 */
package br.com.dorveto.idp.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

public final class MembershipEventPublisher implements AutoCloseable {
  private final Producer<String, byte[]> producer;
  private final ObjectMapper mapper;
  private final String topic;

  public MembershipEventPublisher(final Properties producerProperties, final String topic) {
    this(createProducer(producerProperties), defaultMapper(), topic);
  }

  /**
   * Takes a prebuilt producer and mapper; a null for any argument fails here rather than on first
   * publish.
   */
  MembershipEventPublisher(
      final Producer<String, byte[]> producer, final ObjectMapper mapper, final String topic) {
    this.producer = Objects.requireNonNull(producer, "producer");
    this.mapper = Objects.requireNonNull(mapper, "mapper");
    this.topic = Objects.requireNonNull(topic, "topic");
  }

  public CompletionStage<RecordMetadata> publish(final GroupMembershipEvent event) {
    Objects.requireNonNull(event, "event");
    final CompletableFuture<RecordMetadata> completion = new CompletableFuture<>();
    final byte[] payload;
    try {
      payload = mapper.writeValueAsBytes(event);
    } catch (final JsonProcessingException exception) {
      // Nothing is sent when serialization fails; the caller sees the error only through the
      // stage.
      completion.completeExceptionally(exception);
      return completion;
    }
    // Keying by userId sends every event for the same user to the same partition under Kafka's
    // default partitioner.
    producer.send(
        new ProducerRecord<>(topic, event.userId(), payload),
        (metadata, exception) -> {
          // Kafka runs this callback on the producer's I/O thread, so non-async stages chained by
          // callers run there too.
          if (exception == null) {
            completion.complete(metadata);
          } else {
            completion.completeExceptionally(exception);
          }
        });
    return completion;
  }

  @Override
  public void close() {
    producer.close();
  }

  private static Producer<String, byte[]> createProducer(final Properties source) {
    final Properties properties = new Properties();
    // Copies the caller's properties so they stay unmodified; the serializer settings are put
    // afterwards, so they override any the caller supplied.
    properties.putAll(Objects.requireNonNull(source, "producerProperties"));
    properties.put(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    properties.put(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
    return new KafkaProducer<>(properties);
  }

  private static ObjectMapper defaultMapper() {
    return new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
  }
}

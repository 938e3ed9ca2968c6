/*
 * Command-line tool that builds one membership event from its arguments, publishes it, and prints
 * the record metadata. If the send fails, it prints the cause and exits with status 1.
 */
package br.com.dorveto.idp.client;

import java.time.Instant;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/** Example, not a test. Arguments: bootstrap-servers topic user-id ADD|REMOVE group... */
public final class PublishExample {
  public static void main(final String[] args) throws InterruptedException {
    final Properties properties = new Properties();
    properties.put("bootstrap.servers", args[0]);
    // Groups are every argument from index 4 on. Fewer than four arguments, or an unknown
    // operation name, throw before anything is sent.
    final GroupMembershipEvent event = new GroupMembershipEvent(UUID.randomUUID(), args[2],
        Arrays.asList(args).subList(4, args.length), MembershipOperation.valueOf(args[3]),
        Instant.now(), null);
    try (MembershipEventPublisher publisher = new MembershipEventPublisher(properties, args[1])) {
      System.out.println(publisher.publish(event).toCompletableFuture().get());
    } catch (final ExecutionException exception) {
      System.err.println("publish failed: " + exception.getCause());
      System.exit(1);
    }
  }
}

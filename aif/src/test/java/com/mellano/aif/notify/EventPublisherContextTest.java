/*
 * Reports events through EventPublisherContext and checks what reaches the target service behind
 * the bridge. Setup writes the repository and a configuration whose default publication options
 * name the Bridge service, ask for guaranteed delivery and turn down OrderViewed. It then sets the
 * config path, starts the EJB host with BridgeAdapterMessageDrivenBean on the bridge queue, calls
 * init and creates the context. TargetService records each publication as one string in a static
 * blocking queue, and the tests poll that queue with a timeout. Because the queue is shared by
 * both tests, an entry one test leaves unread would be seen by the next.
 */
package com.mellano.aif.notify;

import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mellano.core.CoreSession;
import mellano.core.GenericCoreSession;

import com.mellano.aif.consumer.CustomAdapter;
import com.mellano.aif.consumer.OperationInputs;
import com.mellano.aif.consumer.OperationResults;
import com.mellano.aif.provider.ConfigStartup;
import com.mellano.aif.provider.EjbHost;
import com.mellano.aif.provider.ProviderExample;

/**
 * Events reported through EventPublisherContext: AbstractEventPublisher's service Bridge (the default publication
 * options of Aif/EventPublisher) runs BridgeAdapter, which sends them to the bridge queue; there
 * BridgeAdapterMessageDrivenBean, deployed in the EJB container, publishes them through the target service (here the
 * custom adapter TargetService). Events that the publication filter turns down are not sent.
 */
public class EventPublisherContextTest {

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    private static EjbHost s_host;
    private static EventPublisherContext s_events;

    /** The target service: keeps what it is given to publish (the events' names, guaranteed delivery). */
    public static class TargetService extends CustomAdapter {
        /**
         * A static blocking queue, so tests can read what was published without a reference to the
         * adapter and can wait for each entry with a timeout.
         */
        static final BlockingQueue<String> s_published = new LinkedBlockingQueue<String>();

        @Override
        public void execute(CoreSession session, OperationInputs inputs, OperationResults results) {
            List<String> published = new ArrayList<String>();
            // A single reported event arrives as PublishEventInputs and a batch as
            // PublishEventsInputs; any other inputs type would fail with ClassCastException.
            PublishedEvent[] events = inputs instanceof AbstractEventPublisherPublishEventInputs
                    ? new PublishedEvent[] {((AbstractEventPublisherPublishEventInputs) inputs).getEvent()}
                    : ((AbstractEventPublisherPublishEventsInputs) inputs).getEvents();
            for (PublishedEvent event : events) {
                // Each event becomes "name entityId amount", for example "OrderShipped 42 250";
                // the list's toString then wraps the entries in brackets.
                published.add(event.getEventName() + " " + event.getEntityId() + " " + event.getInt("amount"));
            }
            boolean guaranteed = inputs instanceof AbstractEventPublisherPublishEventInputs
                    ? ((AbstractEventPublisherPublishEventInputs) inputs).isGuaranteedDelivery()
                    : ((AbstractEventPublisherPublishEventsInputs) inputs).isGuaranteedDelivery();
            // One entry per publication, so a batch of two events gives a single string such as
            // "[OrderShipped 43 10, OrderCancelled 44 20]", with " guaranteed" added only when the
            // flag is set.
            s_published.add(published + (guaranteed ? " guaranteed" : ""));
        }
    }

    @BeforeClass
    public static void deployAndStart() throws Exception {
        File dir = s_tmp.getRoot();
        ProviderExample.writeRepository(dir);
        String url = ProviderExample.install(dir);
        File config = write(new File(dir, "aif.xml"), ProviderExample.configuration(url, "",
                "    <EventPublisher>\n      <PublicationOptions>\n        <ServiceName>Bridge</ServiceName>\n"
                + "        <GuaranteedDelivery>true</GuaranteedDelivery>\n        <Filter>\n          <PublicationConditions>\n"
                + "            <PublicationCondition>Event.eventName != 'OrderViewed'</PublicationCondition>\n"
                + "          </PublicationConditions>\n        </Filter>\n      </PublicationOptions>\n    </EventPublisher>\n"));
        System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());

        // The class loader has no URLs, so classes come from its parent.
        s_host = EjbHost.start(new URLClassLoader(new URL[0]), ProviderExample.BRIDGE_QUEUE, BridgeAdapterMessageDrivenBean.class);
        // init runs after the config path is set and the host is up, and the context can be
        // created only after init.
        ConfigStartup.init();
        s_events = EventPublisherContext.createContext(new GenericCoreSession());
    }

    @AfterClass
    public static void stop() throws Exception {
        if (s_host != null) {
            s_host.stop();
        }
    }

    private static PublishedEvent event(String name, String order, int amount) {
        // Every event has entity type Order and stores the amount as an int field, which
        // TargetService reads back with getInt.
        PublishedEvent event = s_events.createEvent(name);
        event.setEntityType("Order");
        event.setEntityId(order);
        event.setInt("amount", amount);
        return event;
    }

    private static String published() throws InterruptedException {
        // Returns null after ten seconds if nothing was published, so a missing publication fails
        // the assertEquals instead of hanging.
        return TargetService.s_published.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void reportedEventsArePublishedByTheTargetServiceBehindTheBridge() throws Exception {
        // A single report gives one publication; the batch after it gives one publication holding
        // both events in order.
        s_events.reportEvent(event("OrderShipped", "42", 250));
        assertEquals("[OrderShipped 42 250] guaranteed", published());
        s_events.reportEvents(new PublishedEvent[] {event("OrderShipped", "43", 10), event("OrderCancelled", "44", 20)});
        assertEquals("[OrderShipped 43 10, OrderCancelled 44 20] guaranteed", published());
    }

    @Test
    public void eventsTheFilterTurnsDownAreNotSent() throws Exception {
        // the configured condition turns down OrderViewed
        s_events.reportEvent(event("OrderViewed", "45", 1));
        // The lone OrderViewed above produces no entry, and the batch loses its OrderViewed, so
        // the next poll sees only OrderShipped 47.
        s_events.reportEvents(new PublishedEvent[] {event("OrderViewed", "46", 2), event("OrderShipped", "47", 3)});
        assertEquals("[OrderShipped 47 3] guaranteed", published());

        // options of a call: another filter, no guaranteed delivery; publishing disabled
        PublicationOptions options = Util.modifiablePublicationOption(s_events.getDefaultOptions());
        // Replacing the filter drops the default condition, so OrderViewed can now pass, but only
        // with an amount of at least 100.
        options.setFilter(new PublicationFilter(Arrays.asList(new CoreExprPublicationCondition("Event.amount >= 100"))));
        options.setGuaranteedDelivery(false);
        s_events.reportEvent(event("OrderViewed", "48", 99), options);
        PublicationOptions disabled = Util.modifiablePublicationOption(options);
        // With publishing disabled the event is not sent even though its amount of 500 passes the
        // filter.
        disabled.setPublishingEnabled(false);
        s_events.reportEvent(event("OrderShipped", "49", 500), disabled);
        s_events.reportEvent(event("OrderViewed", "50", 100), options);
        // Amount 99 fails the filter, event 49 goes out with publishing disabled, and 100 passes;
        // there is no " guaranteed" suffix because delivery was set to false.
        assertEquals("[OrderViewed 50 100]", published());
        // Checks that no other publication was recorded, such as event 48 or 49.
        assertTrue(TargetService.s_published.isEmpty());
    }
}

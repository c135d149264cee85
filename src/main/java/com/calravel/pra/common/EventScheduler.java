/*
 * Delivers events when their time interval begins. schedule works out the delay from now, starts a
 * timer on the scheduler and then pushes the event into a BehaviorSubject, which listeners
 * registered with listenFor read by event type. Per-class counters track how many timers are still
 * pending, and contains reports on them. Subscriptions are split across three
 * CompositeDisposables, so clearEvents can cancel pending timers alone while disposeAll also ends
 * listening.
 */
package com.calravel.pra.common;

import com.annimon.stream.OptionalLong;
import com.calravel.commons.collect.Maps;
import com.calravel.commons.func.Function;
import com.calravel.pma.feature.nowplaying.data.events.Event;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;

public class EventScheduler {

    private final Scheduler scheduler;
    /**
     * A BehaviorSubject replays its latest event to new subscribers, so a listener added after an
     * event fired still receives it if the type matches.
     */
    private final BehaviorSubject<Event> events;
    private final CompositeDisposable requestsToListen;
    private final CompositeDisposable requestsToSchedule;
    private final CompositeDisposable listenerCallbacks;

    /**
     * Built with a factory that gives each event class a counter starting at zero; schedule and
     * contains call get without a null check.
     */
    private final Map<Class<? extends Event>, AtomicInteger> eventCount;

    public EventScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
        this.events = BehaviorSubject.create();
        this.requestsToListen = new CompositeDisposable();
        this.requestsToSchedule = new CompositeDisposable();
        this.listenerCallbacks = new CompositeDisposable();

        this.eventCount = Maps.hashMapGen(c -> new AtomicInteger(0));
    }

    public EventScheduler() {
        this(Schedulers.computation());
    }

    public <T extends Event> EventScheduler listenFor(Class<T> clazz, Scheduler scheduler, Function<T, Disposable> onEvent) {
        // Each callback returns a Disposable that is kept in listenerCallbacks, so disposeAll also
        // cancels work started by the callbacks.
        requestsToListen.add(events.ofType(clazz)
                .observeOn(scheduler)
                .subscribe(e -> listenerCallbacks.add(onEvent.apply(e))));
        return this;
    }

    public void schedule(Event event) {
        // Events whose interval has already ended are dropped and their counter stays unchanged.
        scheduleDelayOf(event).ifPresent(delay -> {
            AtomicInteger count = eventCount.get(event.getClass());
            // The counter is raised before the timer starts and lowered just before the event is
            // emitted, so contains is true for the whole wait.
            count.incrementAndGet();

            requestsToSchedule.add(
                    Single.timer(delay, TimeUnit.MILLISECONDS, scheduler)
                          .doOnSuccess(v -> count.decrementAndGet())
                          .map(v -> event)
                          .subscribe(events::onNext)
            );
        });
    }

    public boolean contains(Class<? extends Event> clazz) {
        return eventCount.get(clazz).get() > 0;
    }

    public void disposeAll() {
        eventCount.clear();
        requestsToListen.dispose();
        requestsToSchedule.dispose();
        listenerCallbacks.dispose();
    }

    /**
     * clear cancels pending timers but leaves the container usable, while disposeAll's dispose
     * makes later schedule calls cancel immediately. Timers cancelled here still hold their old
     * counters, but those are no longer in the map.
     */
    public void clearEvents() {
        eventCount.clear();
        requestsToSchedule.clear();
    }

    // Delay until the event starts (0 if already started), empty if the event is over
    private static OptionalLong scheduleDelayOf(Event event) {
        LocalDateTime now = LocalDateTime.now();
        DateTimeInterval interval = event.getInterval();
        if (now.isBefore(interval.getEnd())) {
            LocalDateTime start = interval.getStart();
            // For example, at 10:00:00 with a start at 10:01:30 the delay is 90000 ms; an event
            // that started at 09:59 and ends at 10:30 gets 0 and fires at once.
            return OptionalLong.of(now.isBefore(start) ? Duration.between(now, start).toMillis() : 0L);
        }
        return OptionalLong.empty();
    }
}

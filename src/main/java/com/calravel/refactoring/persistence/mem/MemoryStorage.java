package com.calravel.refactoring.persistence.mem;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;
import com.calravel.commons.collect.Maps;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlinx.datetime.LocalDate;

/**
 * Useful to replace a 'real' repository (database, disk, ...) with an in-memory
 * instance.
 */
public class MemoryStorage<T> {

    /**
     * Volatile so readers see the list swapped in by setAsList without taking the lock.
     */
    private volatile ArrayList<T> data = new ArrayList<>(50);
    private final Object lock = new Object();

    public Stream<T> stream(){
        // Streams a copy of the current list, so a concurrent insert doesn't disturb the stream.
        synchronized (lock) {
            return Stream.of(new ArrayList<>(data));
        }
    }

    public List<T> getAsList(){
        // Read-only view of the current list, which later inserts still change; after setAsList it
        // no longer follows the storage.
        return Collections.unmodifiableList(data);
    }

    public void insert(T item){
        synchronized (lock) {
            data.add(item);
        }
    }

    public Optional<T> get(int index){
        synchronized (lock) {
            return isInBound(index) ? Optional.of(data.get(index)) : Optional.empty();
        }
    }

    /**
     * Read and replace are under one lock, so no insert falls between them.
     */
    public void update(Function<Stream<T>, Stream<T>> transformation){
        synchronized (lock) {
            setAsList(transformation.apply(stream()).toList());
        }
    }

    public void delete(int index){
        synchronized (lock) {
            if (isInBound(index)) {
                data.remove(index);
            }
        }
    }

    public void delete(Predicate<? super T> predicate){
        update(stream -> stream.filterNot(predicate));
    }

    public void setAsList(List<T> data) {
        synchronized (lock) {
            this.data = new ArrayList<>(data);
        }
    }

    private boolean isInBound(int index){
        // Called under the lock, so the list can't shrink between this and the element read.
        return index >= 0 && index < data.size();
    }

    public static class Daos {

        public static final MemoryStorage<Program> programs = new MemoryStorage<>();
        public static final Map<Integer,Date> programViewDate = new HashMap<>();

        /**
         * Generating maps create a storage on first lookup of any station and day.
         */
        private static final Map<Integer,Map<LocalDate,MemoryStorage<Schedule>>> schedules =
                Maps.hashMapGen(integer -> Maps.hashMapGen(date -> new MemoryStorage<>()));



        public static MemoryStorage<Schedule> liveSchedule(int stationId, LocalDate day){
            return schedules.get(stationId).get(day);
        }



    }

}

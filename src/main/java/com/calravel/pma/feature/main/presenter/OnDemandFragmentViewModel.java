/*
 * Keeps the on-demand program list for a screen and publishes it, with progress, errors, grid mode
 * and a navigation flag, through LiveData. Selecting a station clears the list and loads that
 * station's programs on an IO thread. Results come back on the main thread and are sorted by the
 * model's current sort method before being published. Choosing a sort method re-sorts the list
 * already shown, and decorateWithAlphabet adds letter headings and top programs only under the ALL
 * sort. Only one load is tracked at a time: a new station's load disposes the previous one, and
 * onCleared disposes whatever is still pending.
 */
package com.calravel.pma.feature.main.presenter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.annimon.stream.Stream;
import com.calravel.R;
import com.calravel.commons.extension.android.content.res.Res;
import com.calravel.commons.lang.Exceptions;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.ProgramsComposer;
import com.calravel.pma.feature.main.interactor.OnDemandFragmentModel;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Station;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class OnDemandFragmentViewModel extends ViewModel {
    /**
     * Letter headings passed to programsComposer.aggregate when the list is decorated under the
     * ALL sort method.
     */
    public static final String[] ALPHABET = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    private static final String TAG = "OnDemandFragmentViewMod";

    /**
     * Holds the subscription of the latest program load, so that a newer load or onCleared can
     * dispose it.
     */
    private final AtomicReference<Disposable> request = new AtomicReference<>();
    private final OnDemandFragmentModel model = new OnDemandFragmentModel();
    private Station station;

    /**
     * Starts from the model's current sort method, is updated by selectSortMethod and is what
     * getSortMethod returns.
     */
    private OnDemandFragmentModel.SortMethod sortMethod = model.getSortMethod();

    public final ProgramsComposer programsComposer = new ProgramsComposer();

    private final MutableLiveData<Throwable> error = new MutableLiveData<>();
    /**
     * The initial grid or list mode comes from a boolean resource, so it can differ per build or
     * configuration.
     */
    private final MutableLiveData<Boolean> gridMode = new MutableLiveData<>(Res.bool(R.bool.showOnDemandAsGridByDefault));
    private final MutableLiveData<Boolean> navigation = new MutableLiveData<>(false);
    private final MutableLiveData<List<Program>> programs = new MutableLiveData<>(
            Collections.emptyList());

    private final MutableLiveData<Boolean> progress = new MutableLiveData<>(false);

    public void toggleGridMode() {
        gridMode.setValue(!isGrid());
    }

    public void selectSortMethod(int sortMethod) {
        this.sortMethod = model.selectSortMethod(sortMethod);

        // Sorts the programs already loaded instead of loading them again; a null list is treated
        // as empty.
        populateData(this.sortMethod, LangUtils.listOrEmpty(programs.getValue()));
    }

    public void selectStation(Station station) {
        // Compares references, so passing the same Station instance skips the reload, while an
        // equal but separate instance reloads.
        if (this.station == station) {
            return;
        }

        this.station = station;

        // Empties the list first so the previous station's programs are not shown while the new
        // ones load.
        programs.setValue(Collections.emptyList());

        final String source = station.getOnDemandSource();

        // Navigation is on only for the on-demand sources "RBMOnDemand" and "None"; any other
        // value, null included, turns it off.
        boolean rbmOnDemand = "RBMOnDemand".equals(source) || "None".equals(source);

        navigation.setValue(rbmOnDemand);

        // DisposableHelper.set disposes any earlier load before storing this one. A load that
        // fails because of an interruption yields an empty list; other failures go to the error
        // LiveData.
        DisposableHelper.set(request, Single.fromCallable(allowInterruption(() -> {
                    return model.loadPrograms(station.getId());
                }, Collections.<Program>emptyList()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> progress.setValue(true))
                .doOnTerminate(() -> progress.setValue(false))
                .subscribe(this::onDataLoaded, error::setValue));
    }

    /**
     * Runs the callable and returns defaultValue when the exception has an interrupted cause
     * anywhere in its chain; any other exception is rethrown unchanged.
     */
    private <T>Callable<T> allowInterruption(Callable<? extends T> callable, T defaultValue) {
        return () -> {
            try {
                return callable.call();
            } catch (Exception e) {
                if (!causedBySomeInterruption(e)) {
                    throw e;
                }
                return defaultValue;
            }
        };
    }

    private static boolean causedBySomeInterruption(Throwable e) {
        return Exceptions.findCause(e, InterruptedIOException.class) != null
                || Exceptions.findCause(e, InterruptedException.class) != null;
    }

    public List<String> getSortMethodLabels() {
        return Stream.of(OnDemandFragmentModel.SortMethod.values())
                .map(Object::toString)
                .toList();
    }

    public boolean isGrid() {
        return LangUtils.booleanValue(gridMode().getValue());
    }

    public List<?> decorateWithAlphabet(List<Program> programList) {
        // Reads the model's sort method rather than the sortMethod field; an absent station gives
        // an empty name to the composer.
        if (model.getSortMethod() == OnDemandFragmentModel.SortMethod.ALL) {
            return programsComposer.aggregate(programList, topPrograms(programList),
                    ALPHABET,
                    station == null ? "" : station.getName());
        } else {
            return programList;
        }
    }

    @Override
    protected void onCleared() {
        DisposableHelper.dispose(request);
    }

    private void onDataLoaded(List<Program> programs) {
        populateData(model.getSortMethod(), programs);
    }

    private void populateData(OnDemandFragmentModel.SortMethod method, List<Program> programs) {
        // The sort method's apply produces the ordered list that becomes the new LiveData value.
        List<Program> sorted = method.apply(programs);
        this.programs.setValue(sorted);
    }

    /**
     * Drops every program that has the lowest display order and sorts the rest by display order,
     * descending. For orders 0, 3, 1 and 5 the minimum is 0, leaving 5, 3, 1. An empty or null
     * list has no minimum and gives an empty list.
     */
    private static List<Program> topPrograms(List<Program> programs) {
        return Stream.ofNullable(programs)
                .mapToInt(Program::getDisplayOrder)
                .min()
                .mapToObj(order -> {
                    return Stream.ofNullable(programs)
                            .filter(it -> it.getDisplayOrder() > order)
                            .sorted((a, b) -> {
                                return LangUtils.compare(b.getDisplayOrder(), a.getDisplayOrder());
                            })
                            .toList();
                })
                .orElse(Collections.emptyList());
    }

    public LiveData<Throwable> error() {
        return error;
    }

    public OnDemandFragmentModel.SortMethod getSortMethod() {
        return sortMethod;
    }

    public LiveData<Boolean> gridMode() {
        return gridMode;
    }

    public LiveData<Boolean> navigation() {
        return navigation;
    }

    public LiveData<List<Program>> programs() {
        return programs;
    }

    public LiveData<Boolean> progress() {
        return progress;
    }
}

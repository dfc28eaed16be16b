package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.utilities.ListUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract Observable object.
 * This class manages the storing and removal of Bindings, and performing actions for all bindings.
 */
public abstract class PEObservable<BindingType extends PEBinding> {

    //region :: Helper Classes/Interfaces
    interface IAction<BindingType> {
        void performAction(BindingType binding);
    }
    //endregion

    //region :: Storage Methods
    private List<BindingType> _bindings = new ArrayList<>();


    /**
     * Removes the given observer from this observableObject (if there) and removes the binding.
     * @param observer the object to remove.
     */
    public void removeObserver(final Object observer) {
        // Every binding that contains this observer is dropped. The manager is notified even when
        // no binding matched.
        _bindings = ListUtil.filter(_bindings, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean apply(BindingType binding) {
                return !binding.containsObserver(observer);
            }
        });

        PEBindingManager.notifyRemovedBinding(observer, this);
    }

    /**
     * Stores a binding, replacing any existing binding for the same observer.
     * Bindings without an observer are dropped.
     * @param binding the binding to store.
     */
    void storeBinding(final BindingType binding) {
        // Only one binding per observer is kept. Observers are compared by identity, not equals.
        final Object observer = binding.getObserver();
        if (observer == null) {
            return;
        }

        _bindings = ListUtil.filter(_bindings, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean apply(BindingType binding) {
                Object bindingObserver = binding.getObserver();
                // Bindings whose observer is null are also removed by this filter.
                if (bindingObserver == null) {
                    return false;
                }

                return !(bindingObserver == observer);
            }
        });

        // The filter result is guarded against null so that the add below cannot fail.
        if (_bindings == null) {
            _bindings  = new ArrayList<>();
        }

        _bindings.add(binding);

        PEBindingManager.notifyStoredBinding(observer, this);
    }
    //endregion

    //region :: Action

    /**
     * Performs an action on each binding.
     * Clears bindings of any binding without an allocated observer.
     * @param action the action to perform on each binding.
     */
    void performActionOnEachBinding(IAction<BindingType> action) {
        //Remove any bindings that are for observers that no longer exist
        _bindings = ListUtil.filter(_bindings, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean apply(BindingType binding) {
                // Bindings whose observers are no longer allocated are pruned before every action,
                // so actions only reach live observers.
                return binding.observerStillAllocated();
            }
        });

        if (_bindings == null) {
            _bindings = new ArrayList<>();
        }

        for (BindingType binding : _bindings) {
            action.performAction(binding);
        }
    }
    //endregion
}

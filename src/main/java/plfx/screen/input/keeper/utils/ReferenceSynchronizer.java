/*
 * Merges an update reference, n, into the held reference, o, one list at a time. A list that n
 * does not carry is left alone, and a list that o lacks is taken over from n. Each non-null item
 * of n then replaces its equal in o or, if it is marked deleted, removes it. Login types are only
 * ever added, and provider types use their own inline loop. Both arguments must be non-null.
 */
package plfx.screen.input.keeper.utils;

import java.util.ArrayList;
import java.util.Collection;

import ru.softlogic.keeper.api.model.reference.domain.DTOReference;
import ru.softlogic.keeper.db.model.ProviderType;
import ru.softlogic.keeper.db.model.common.Deletable;
import ru.softlogic.keeper.db.model.common.PrimaryKey;

public class ReferenceSynchronizer {

    /**
     * c1 is changed in place, while c2 is only read; this is why callers pass a copy.
     */
    private static <T extends Deletable> void synchronizeCollection(Collection<T> c1, Collection<T> c2){
        for (T o2 : c2){
            if (o2 != null) {
                // Remove comes before add because a set's add keeps an equal element already
                // present, so the newer object takes its place only once the old one is gone; a
                // deleted item stops after the removal.
                c1.remove(o2);
                if (!o2.isDeleted()) {
                    c1.add(o2);
                }
            }
            else {
                // Null entries are skipped, with a note on standard output.
                System.out.println("o2 is null");
            }
        }
    }

    /**
     * Adds each non-null item without removing an equal one or checking a deleted flag, so in a
     * set an item already present keeps its old object.
     */
    private static <T extends PrimaryKey> void synchronizeCollectionPK(Collection<T> c1, Collection<T> c2){
        for (T o2 : c2){
            if (o2 != null) {
                c1.add(o2);
            }
            else {
                System.out.println("o2 is null");
            }
        }
    }

    public static void synchronize(DTOReference o, DTOReference n){
        // Every block below follows the same pattern, and the blocks do not depend on one another,
        // so their order does not matter.
        if (n.getParameters() != null){
            // Adopting n's collection makes o and n share one object, so the merge below walks a
            // copy of that same collection, drops deleted items from it, and any later change
            // through either reference shows in both.
            if (o.getParameters() == null)
                o.setParameters(n.getParameters());
            synchronizeCollection(o.getParameters(),getWrap(n.getParameters()));
        }
        if (n.getAreas() != null) {
            if (o.getAreas() == null)
                o.setAreas(n.getAreas());
            synchronizeCollection(o.getAreas(),getWrap(n.getAreas()));
        }
        if (n.getClientAccountTypes() != null) {
            if (o.getClientAccountTypes() == null)
                o.setClientAccountTypes(n.getClientAccountTypes());
            synchronizeCollection(o.getClientAccountTypes(),getWrap(n.getClientAccountTypes()));
        }
        if (n.getOperationTypes() != null) {
            if (o.getOperationTypes() == null)
                o.setOperationTypes(n.getOperationTypes());
            synchronizeCollection(o.getOperationTypes(),getWrap(n.getOperationTypes()));
        }
        if (n.getCashSources() != null){
            if (o.getCashSources() == null)
                o.setCashSources(n.getCashSources());
            synchronizeCollection(o.getCashSources(),getWrap(n.getCashSources()));
        }
        if (n.getCashSourceMenu() != null){
            if (o.getCashSourceMenu() == null)
                o.setCashSourceMenu(n.getCashSourceMenu());
            synchronizeCollection(o.getCashSourceMenu(),getWrap(n.getCashSourceMenu()));
        }

        if (n.getAutoPaymentIntervals() != null){
            if (o.getAutoPaymentIntervals() == null)
                o.setAutoPaymentIntervals(n.getAutoPaymentIntervals());
            synchronizeCollection(o.getAutoPaymentIntervals(),getWrap(n.getAutoPaymentIntervals()));
        }
        if (n.getServiceTypes() != null){
            if (o.getServiceTypes() == null)
                o.setServiceTypes(n.getServiceTypes());
            synchronizeCollection(o.getServiceTypes(),getWrap(n.getServiceTypes()));
        }
        if (n.getServices() != null){
            if (o.getServices() == null)
                o.setServices(n.getServices());
            synchronizeCollection(o.getServices(),getWrap(n.getServices()));
        }
        if (n.getCommissionProfiles() != null){
            if (o.getCommissionProfiles() == null)
                o.setCommissionProfiles(n.getCommissionProfiles());
            synchronizeCollection(o.getCommissionProfiles(),getWrap(n.getCommissionProfiles()));
        }
        if (n.getCommissions() != null){
            if (o.getCommissions() == null)
                o.setCommissions(n.getCommissions());
            synchronizeCollection(o.getCommissions(),getWrap(n.getCommissions()));
        }
        if (n.getMenuItems() != null){
            if (o.getMenuItems() == null)
                o.setMenuItems(n.getMenuItems());
            synchronizeCollection(o.getMenuItems(),getWrap(n.getMenuItems()));
        }
        if (n.getInformationTemplates() != null){
            if (o.getInformationTemplates() == null)
                o.setInformationTemplates(n.getInformationTemplates());
            synchronizeCollection(o.getInformationTemplates(),getWrap(n.getInformationTemplates()));
        }
        if (n.getProviderTypes() != null){
            if (o.getProviderTypes() == null)
                o.setProviderTypes(n.getProviderTypes());
            Collection<ProviderType> c1 = o.getProviderTypes();
            Collection<ProviderType> c2 = getWrap(n.getProviderTypes());
            // The same remove-then-add merge as synchronizeCollection, but without a null check,
            // so a null element in n's provider types throws NullPointerException at isDeleted.
            for (ProviderType o2 : c2){
                c1.remove(o2);
                if (!o2.isDeleted()){
                    c1.add(o2);
                }
            }
        }
        if (n.getCurrencies() != null){
            if (o.getCurrencies() == null){
                o.setCurrencies(n.getCurrencies());
            }
            synchronizeCollection(o.getCurrencies(),getWrap(n.getCurrencies()));
        }
        if (n.getLoginTypes() != null){
            if (o.getLoginTypes() == null){
                o.setLoginTypes(n.getLoginTypes());
            }
            // Login types go through the add-only merge, so an update never removes a login type
            // from o.
            synchronizeCollectionPK(o.getLoginTypes(),getWrap(n.getLoginTypes()));
        }
        if (n.getMessageTypes() != null){
            if (o.getMessageTypes() == null){
                o.setMessageTypes(n.getMessageTypes());
            }
            synchronizeCollection(o.getMessageTypes(),getWrap(n.getMessageTypes()));
        }
    }

    // copy, so iterating the new items is safe even when the target is the same collection
    private static <T> Collection<T> getWrap(Collection<T> c){
        return new ArrayList<>(c);
    }
}

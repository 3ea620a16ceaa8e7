/*
 * Holds one shared set of reference data in a DTOReference, keeps each kind in its own JSON file
 * under a "refs" directory, and builds lookup holders from it. init must run first: it creates the
 * directory, seeds the version and sequence files and binds one ReferenceStorage per kind, and the
 * other methods use those fields. loadLocal fills the DTO from the files, updateReferences merges
 * a DTO with a different version and writes every kind and the new version back, and reload resets
 * the version to 0 and clears every kind. After loadLocal and updateReferences fill the DTO,
 * updateHolders rebuilds the holders that the getters return.
 */
package plfx.screen.input.keeper.utils;

import java.io.File;
import java.io.IOException;

import ru.softlogic.keeper.api.model.DTOParameter;
import ru.softlogic.keeper.api.model.reference.domain.DTOInformationTemplate;
import ru.softlogic.keeper.api.model.reference.domain.DTOReference;
import ru.softlogic.keeper.db.model.Area;
import ru.softlogic.keeper.db.model.AutoPaymentInterval;
import ru.softlogic.keeper.db.model.CashSource;
import ru.softlogic.keeper.db.model.CashSourceMenu;
import ru.softlogic.keeper.db.model.ClientAccountType;
import ru.softlogic.keeper.db.model.Commission;
import ru.softlogic.keeper.db.model.CommissionProfile;
import ru.softlogic.keeper.db.model.Currency;
import ru.softlogic.keeper.db.model.LoginType;
import ru.softlogic.keeper.db.model.MenuItem;
import ru.softlogic.keeper.db.model.MessageType;
import ru.softlogic.keeper.db.model.OperationType;
import ru.softlogic.keeper.db.model.ProviderType;
import ru.softlogic.keeper.db.model.Service;
import ru.softlogic.keeper.db.model.ServiceType;
import ru.softlogic.smartkeeper.api.jackson.ObjectMapperFactory;

/**
 * A single instance is reached through getInstance, because the constructor is private.
 */
public class ReferencesHelper {

    /**
     * Created lazily by the synchronized getInstance, so two threads making the first call
     * concurrently still get the same object.
     */
    private static ReferencesHelper instance;

    /**
     * Set by init and null before it; the reference JSON files and ver.json live in this
     * directory.
     */
    private File workDir;
    /**
     * Holds the version of the data last written to disk as a JSON number; 0 means nothing has
     * been applied yet or reload has run.
     */
    private File verFile;
    /**
     * Lives in the directory passed to init, not in workDir, so reload and the refs files never
     * touch the sequence counter.
     */
    private File sequenceFile;

    /**
     * The single live DTO handed out by getReferences; loadLocal, reload and updateReferences
     * change it in place rather than replacing it, so callers that keep the returned object see
     * every later change.
     */
    private final DTOReference references;

    /**
     * Guards only the initialized flag; the other fields are read and written without it.
     */
    private final Object lock = new Object();

    /**
     * Becomes true only when init has run to its end without throwing, so a true value means every
     * storage field has been assigned.
     */
    private boolean initialized;

    /**
     * The holders are created once and never replaced, so a holder obtained from a getter stays
     * current as updateHolders refills it.
     */
    private final MenuItemsHolder menuItemsHolder;
    private final ServicesHolder servicesHolder;
    private final CurrenciesHolder currenciesHolder;
    private final CashSourceMenuHolder cashSourceMenuHolder;
    private final CashSourceHolder cashSourceHolder;
    private final CommissionHolder commissionHolder;
    private final AutoPaymentIntervalHolder autoPaymentIntervalHolder;
    private final LoginTypeHolder loginTypeHolder;
    private final MessageTypeHolder messageTypeHolder;

    /**
     * True after loadLocal completes; init and reload set it back to false, and updateReferences
     * leaves it as it is.
     */
    private boolean localLoad;

    /**
     * One storage per reference kind, each bound to its own file in workDir; all of them stay null
     * until init.
     */
    private ReferenceStorage<DTOParameter> storParameters;
    private ReferenceStorage<Area> storAreas;
    private ReferenceStorage<ClientAccountType> storClientAccountTypes;
    private ReferenceStorage<OperationType> storOperationTypes;
    private ReferenceStorage<CashSource> storCashSources;
    private ReferenceStorage<CashSourceMenu> storCashSourceMenus;
    private ReferenceStorage<AutoPaymentInterval> storAutoPaymentIntervals;
    private ReferenceStorage<ServiceType> storServiceTypes;
    private ReferenceStorage<Service> storServices;
    private ReferenceStorage<CommissionProfile> storCommissionProfiles;
    private ReferenceStorage<Commission> storCommissions;
    private ReferenceStorage<DTOInformationTemplate> storInformationTemplates;
    private ReferenceStorage<ProviderType> storProviderTypes;
    private ReferenceStorage<MenuItem> storMenuItems;
    private ReferenceStorage<Currency> storCurrencies;
    private ReferenceStorage<LoginType> storLoginTypes;
    private ReferenceStorage<MessageType> storMessageTypes;

    /**
     * Builds an empty DTO and empty holders; no files are touched until init.
     */
    private ReferencesHelper() {

        references = new DTOReference();

        menuItemsHolder = new MenuItemsHolder();
        servicesHolder = new ServicesHolder();
        currenciesHolder = new CurrenciesHolder();
        cashSourceMenuHolder = new CashSourceMenuHolder();
        cashSourceHolder = new CashSourceHolder();
        commissionHolder = new CommissionHolder();
        autoPaymentIntervalHolder = new AutoPaymentIntervalHolder();
        loginTypeHolder = new LoginTypeHolder();
        messageTypeHolder = new MessageTypeHolder();

        initialized = false;

    }

    public static synchronized ReferencesHelper getInstance() {
        if (instance == null) {
            instance = new ReferencesHelper();
        }
        return instance;
    }

    /**
     * Example: for a path of /data, workDir is /data/refs, the version file is /data/refs/ver.json
     * and the sequence file is /data/sequence.json.
     */
    public void init(File path) throws IOException {

        workDir = new File(path, "refs");
        // A directory that already exists is reused; if mkdirs fails, init throws before any file
        // is created.
        if (!workDir.exists()) {
            if (!workDir.mkdirs()) {
                throw new IOException("Ошибка создания рабочего каталога справочников");
            }
        }

        verFile = new File(workDir, "ver.json");

        // Moves a sequence counter stored in the older place inside refs up to the new place; an
        // unreadable old file migrates as 0, any existing file at the new place is overwritten,
        // and the old file is deleted afterwards.
        File sequenceFileOld = new File(workDir, "sequence.json");
        sequenceFile = new File(path, "sequence.json");
        if (sequenceFileOld.exists()) {
            Integer seqValue = 0;
            try {
                seqValue = ObjectMapperFactory.getInstance().readValue(sequenceFileOld, Integer.class);
            } catch (IOException e) {
            }
            ObjectMapperFactory.getInstance().writeValue(sequenceFile, seqValue);
            sequenceFileOld.delete();
        }

        // A missing version file is created holding 0, while a version file that exists but cannot
        // be parsed makes init throw.
        Long verValue = 0L;
        if (verFile.exists()) {
            verValue = ObjectMapperFactory.getInstance().readValue(verFile, Long.class);
        } else {
            ObjectMapperFactory.getInstance().writeValue(verFile, verValue);
        }

        // Seeding the counter with 0 makes the first getSequence call return 1.
        if (!sequenceFile.exists()) {
            ObjectMapperFactory.getInstance().writeValue(sequenceFile, 0);
        }

        references.setVersion(verValue);

        // The storages built below are only bound to their files; nothing is read until loadLocal.
        localLoad = false;

        storParameters = new ReferenceStorage<>(new File(workDir, "parameters.json"), DTOParameter.class);
        storAreas = new ReferenceStorage<>(new File(workDir, "areas.json"), Area.class);
        storClientAccountTypes = new ReferenceStorage<>(new File(workDir, "clientAccountTypes.json"), ClientAccountType.class);
        storOperationTypes = new ReferenceStorage<>(new File(workDir, "operationTypes.json"), OperationType.class);
        storCashSources = new ReferenceStorage<>(new File(workDir, "cashSources.json"), CashSource.class);
        storCashSourceMenus = new ReferenceStorage<>(new File(workDir, "cashSourceMenus.json"), CashSourceMenu.class);
        storAutoPaymentIntervals = new ReferenceStorage<>(new File(workDir, "autoPaymentIntervals.json"), AutoPaymentInterval.class);
        storServiceTypes = new ReferenceStorage<>(new File(workDir, "serviceTypes.json"), ServiceType.class);
        storServices = new ReferenceStorage<>(new File(workDir, "services.json"), Service.class);
        storCommissionProfiles = new ReferenceStorage<>(new File(workDir, "commissionProfiles.json"), CommissionProfile.class);
        storCommissions = new ReferenceStorage<>(new File(workDir, "commissions.json"), Commission.class);
        storInformationTemplates = new ReferenceStorage<>(new File(workDir, "informationTemplates.json"), DTOInformationTemplate.class);
        storProviderTypes = new ReferenceStorage<>(new File(workDir, "providerTypes.json"), ProviderType.class);
        storMenuItems = new ReferenceStorage<>(new File(workDir, "menuItems.json"), MenuItem.class);
        storCurrencies = new ReferenceStorage<>(new File(workDir, "currencies.json"), Currency.class);
        storLoginTypes = new ReferenceStorage<>(new File(workDir, "loginTypes.json"), LoginType.class);
        storMessageTypes = new ReferenceStorage<>(new File(workDir, "messageTypes.json"), MessageType.class);

        // The flag is written under the lock so that a thread calling isInitialized sees it.
        synchronized (lock) {
            initialized = true;
        }

    }

    public boolean isInitialized() {
        synchronized (lock) {
            return initialized;
        }
    }

    public long getVersion() {
        return references.getVersion();
    }

    /**
     * Reads, increments and rewrites the counter under the instance monitor, so concurrent callers
     * each get a distinct number. Example: a file holding 41 becomes 42 and 42 is returned. If the
     * file cannot be read, the error is printed and counting restarts from 0, so the call returns
     * 1 and overwrites the file with 1. A failed write throws, and no value is returned.
     */
    synchronized public int getSequence() throws IOException {

        Integer seqValue = 0;
        try {
            seqValue = ObjectMapperFactory.getInstance().readValue(sequenceFile, Integer.class);
        } catch (IOException e) {
            System.out.println("getSequence read error:" + e.getMessage());
        }
        seqValue++;
        ObjectMapperFactory.getInstance().writeValue(sequenceFile, seqValue);

        return seqValue;
    }

    /**
     * Returns the live object, not a copy.
     */
    public DTOReference getReferences() {
        return references;
    }

    public boolean isLocalLoad() {
        return localLoad;
    }

    /**
     * Writing version 0 makes the next updateReferences call carrying any other version run a full
     * merge.
     */
    public void reload() throws IOException {

        ObjectMapperFactory.getInstance().writeValue(verFile, 0);
        references.setVersion(0L);

        // Each storage is reset before the DTO lists are cleared, and the holders are not rebuilt,
        // so they keep their previous contents until the next loadLocal or updateReferences.
        storParameters.reset();
        storAreas.reset();
        storClientAccountTypes.reset();
        storOperationTypes.reset();
        storCashSources.reset();
        storCashSourceMenus.reset();
        storAutoPaymentIntervals.reset();
        storServiceTypes.reset();
        storServices.reset();
        storCommissionProfiles.reset();
        storCommissions.reset();
        storMenuItems.reset();
        storInformationTemplates.reset();
        storProviderTypes.reset();
        storCurrencies.reset();
        storLoginTypes.reset();
        storMessageTypes.reset();

        references.setParameters(null);
        references.setAreas(null);
        references.setClientAccountTypes(null);
        references.setOperationTypes(null);
        references.setCashSources(null);
        references.setCashSourceMenu(null);
        references.setAutoPaymentIntervals(null);
        references.setServiceTypes(null);
        references.setServices(null);
        references.setCommissionProfiles(null);
        references.setCommissions(null);
        references.setMenuItems(null);
        references.setInformationTemplates(null);
        references.setProviderTypes(null);
        references.setCurrencies(null);
        references.setLoginTypes(null);
        references.setMessageTypes(null);

        localLoad = false;

    }

    /**
     * Requires init. The version is not touched here; it keeps the value init read from the
     * version file.
     */
    public void loadLocal() throws IOException {

        storParameters.load();
        storAreas.load();
        storClientAccountTypes.load();
        storOperationTypes.load();
        storCashSources.load();
        storCashSourceMenus.load();
        storAutoPaymentIntervals.load();
        storServiceTypes.load();
        storServices.load();
        storCommissionProfiles.load();
        storCommissions.load();
        storMenuItems.load();
        storInformationTemplates.load();
        storProviderTypes.load();
        storCurrencies.load();
        storLoginTypes.load();
        storMessageTypes.load();

        // Copies each storage's loaded data into the matching DTO list before the holders are
        // rebuilt, so the holders see the data from disk.
        references.setParameters(storParameters.getReference());
        references.setAreas(storAreas.getReference());
        references.setClientAccountTypes(storClientAccountTypes.getReference());
        references.setOperationTypes(storOperationTypes.getReference());
        references.setCashSources(storCashSources.getReference());
        references.setCashSourceMenu(storCashSourceMenus.getReference());
        references.setAutoPaymentIntervals(storAutoPaymentIntervals.getReference());
        references.setServiceTypes(storServiceTypes.getReference());
        references.setServices(storServices.getReference());
        references.setCommissionProfiles(storCommissionProfiles.getReference());
        references.setCommissions(storCommissions.getReference());
        references.setMenuItems(storMenuItems.getReference());
        references.setInformationTemplates(storInformationTemplates.getReference());
        references.setProviderTypes(storProviderTypes.getReference());
        references.setCurrencies(storCurrencies.getReference());
        references.setLoginTypes(storLoginTypes.getReference());
        references.setMessageTypes(storMessageTypes.getReference());

        updateHolders();

        localLoad = true;

    }

    /**
     * A holder is refreshed only when its list is non-null; a null list leaves that holder's
     * previous contents in place. The commission holder needs both profiles and commissions, and
     * if either is null neither is applied.
     */
    private void updateHolders() {

        if (references.getMenuItems() != null) {
            menuItemsHolder.update(references.getMenuItems());
        }

        if (references.getServices() != null) {
            servicesHolder.update(references.getServices());
        }

        if (references.getCurrencies() != null) {
            currenciesHolder.update(references.getCurrencies());
        }

        if (references.getCashSourceMenu() != null) {
            cashSourceMenuHolder.update(references.getCashSourceMenu());
        }

        if (references.getCashSources() != null) {
            cashSourceHolder.update(references.getCashSources());
        }

        if (references.getCommissionProfiles() != null && references.getCommissions() != null) {
            commissionHolder.update(references.getCommissionProfiles(), references.getCommissions());
        }

        if (references.getAutoPaymentIntervals() != null) {
            autoPaymentIntervalHolder.update(references.getAutoPaymentIntervals());
        }

        if (references.getLoginTypes() != null) {
            loginTypeHolder.update(references.getLoginTypes());
        }

        if (references.getMessageTypes() != null) {
            messageTypeHolder.update(references.getMessageTypes());
        }

    }

    /**
     * Does nothing when the incoming version equals the current one; a higher or a lower version
     * both trigger the merge. Example: the current version is 5 and 7 arrives, so the data is
     * merged, the holders are rebuilt, every kind is written, and then 7 goes to the version file
     * and the DTO.
     */
    public void updateReferences(DTOReference newReferences) throws IOException {

        if (newReferences.getVersion() != references.getVersion()) {

            // The live DTO is passed together with the incoming one, and everything below reads
            // the result from the live DTO, not from newReferences.
            ReferenceSynchronizer.synchronize(references, newReferences);
            updateHolders();

            // The storages are given the lists from the merged live DTO, so each file written
            // below matches what the holders were just built from.
            storParameters.setReference(references.getParameters());
            storAreas.setReference(references.getAreas());
            storClientAccountTypes.setReference(references.getClientAccountTypes());
            storOperationTypes.setReference(references.getOperationTypes());
            storCashSources.setReference(references.getCashSources());
            storCashSourceMenus.setReference(references.getCashSourceMenu());
            storAutoPaymentIntervals.setReference(references.getAutoPaymentIntervals());
            storServiceTypes.setReference(references.getServiceTypes());
            storServices.setReference(references.getServices());
            storCommissionProfiles.setReference(references.getCommissionProfiles());
            storCommissions.setReference(references.getCommissions());
            storMenuItems.setReference(references.getMenuItems());
            storInformationTemplates.setReference(references.getInformationTemplates());
            storProviderTypes.setReference(references.getProviderTypes());
            storCurrencies.setReference(references.getCurrencies());
            storLoginTypes.setReference(references.getLoginTypes());
            storMessageTypes.setReference(references.getMessageTypes());

            storParameters.store();
            storAreas.store();
            storClientAccountTypes.store();
            storOperationTypes.store();
            storCashSources.store();
            storCashSourceMenus.store();
            storAutoPaymentIntervals.store();
            storServiceTypes.store();
            storServices.store();
            storCommissionProfiles.store();
            storCommissions.store();
            storMenuItems.store();
            storInformationTemplates.store();
            storProviderTypes.store();
            storCurrencies.store();
            storLoginTypes.store();
            storMessageTypes.store();

            // The version is written only after every store has succeeded; if one throws, the old
            // version stays on disk and a later call with the same new version runs the merge
            // again.
            Long verValue = newReferences.getVersion();
            ObjectMapperFactory.getInstance().writeValue(verFile, verValue);
            references.setVersion(verValue);

        }

    }

    /**
     * This getter and the ones below return the holder instances built in the constructor.
     */
    public MenuItemsHolder getMenuItemsHolder() {
        return menuItemsHolder;
    }

    public ServicesHolder getServicesHolder() {
        return servicesHolder;
    }

    public CurrenciesHolder getCurrenciesHolder() {
        return currenciesHolder;
    }

    public CashSourceMenuHolder getCashSourceMenuHolder() {
        return cashSourceMenuHolder;
    }

    public CashSourceHolder getCashSourceHolder() {
        return cashSourceHolder;
    }

    public CommissionHolder getCommissionHolder() {
        return commissionHolder;
    }

    public AutoPaymentIntervalHolder getAutoPaymentIntervalHolder() {
        return autoPaymentIntervalHolder;
    }

    public LoginTypeHolder getLoginTypeHolder() {
        return loginTypeHolder;
    }

    public MessageTypeHolder getMessageTypeHolder() {
        return messageTypeHolder;
    }
}

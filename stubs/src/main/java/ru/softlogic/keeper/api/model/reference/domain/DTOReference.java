// Stand-in for the SmartKeeper API DTO DTOReference (ru.softlogic.keeper.api.model.reference.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.reference.domain;

import java.util.Collection;

import ru.softlogic.keeper.api.model.DTOParameter;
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

/**
 * A reference-data snapshot: a version and one collection per kind of catalogue entry, each with a
 * plain getter and setter that keep and return the given collection itself, neither copied nor
 * checked for null. The version is a primitive long, so it reads 0 until set, while any collection
 * not set reads null.
 */
public class DTOReference {

    private long version;
    private Collection<DTOParameter> parameters;
    private Collection<Area> areas;
    private Collection<ClientAccountType> clientAccountTypes;
    private Collection<OperationType> operationTypes;
    private Collection<CashSource> cashSources;
    private Collection<CashSourceMenu> cashSourceMenu;
    private Collection<AutoPaymentInterval> autoPaymentIntervals;
    private Collection<ServiceType> serviceTypes;
    private Collection<Service> services;
    private Collection<CommissionProfile> commissionProfiles;
    private Collection<Commission> commissions;
    private Collection<DTOInformationTemplate> informationTemplates;
    private Collection<ProviderType> providerTypes;
    private Collection<MenuItem> menuItems;
    private Collection<Currency> currencies;
    private Collection<LoginType> loginTypes;
    private Collection<MessageType> messageTypes;

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Collection<DTOParameter> getParameters() {
        return parameters;
    }

    public void setParameters(Collection<DTOParameter> parameters) {
        this.parameters = parameters;
    }

    public Collection<Area> getAreas() {
        return areas;
    }

    public void setAreas(Collection<Area> areas) {
        this.areas = areas;
    }

    public Collection<ClientAccountType> getClientAccountTypes() {
        return clientAccountTypes;
    }

    public void setClientAccountTypes(Collection<ClientAccountType> clientAccountTypes) {
        this.clientAccountTypes = clientAccountTypes;
    }

    public Collection<OperationType> getOperationTypes() {
        return operationTypes;
    }

    public void setOperationTypes(Collection<OperationType> operationTypes) {
        this.operationTypes = operationTypes;
    }

    public Collection<CashSource> getCashSources() {
        return cashSources;
    }

    public void setCashSources(Collection<CashSource> cashSources) {
        this.cashSources = cashSources;
    }

    public Collection<CashSourceMenu> getCashSourceMenu() {
        return cashSourceMenu;
    }

    public void setCashSourceMenu(Collection<CashSourceMenu> cashSourceMenu) {
        this.cashSourceMenu = cashSourceMenu;
    }

    public Collection<AutoPaymentInterval> getAutoPaymentIntervals() {
        return autoPaymentIntervals;
    }

    public void setAutoPaymentIntervals(Collection<AutoPaymentInterval> autoPaymentIntervals) {
        this.autoPaymentIntervals = autoPaymentIntervals;
    }

    public Collection<ServiceType> getServiceTypes() {
        return serviceTypes;
    }

    public void setServiceTypes(Collection<ServiceType> serviceTypes) {
        this.serviceTypes = serviceTypes;
    }

    public Collection<Service> getServices() {
        return services;
    }

    public void setServices(Collection<Service> services) {
        this.services = services;
    }

    public Collection<CommissionProfile> getCommissionProfiles() {
        return commissionProfiles;
    }

    public void setCommissionProfiles(Collection<CommissionProfile> commissionProfiles) {
        this.commissionProfiles = commissionProfiles;
    }

    public Collection<Commission> getCommissions() {
        return commissions;
    }

    public void setCommissions(Collection<Commission> commissions) {
        this.commissions = commissions;
    }

    public Collection<DTOInformationTemplate> getInformationTemplates() {
        return informationTemplates;
    }

    public void setInformationTemplates(Collection<DTOInformationTemplate> informationTemplates) {
        this.informationTemplates = informationTemplates;
    }

    public Collection<ProviderType> getProviderTypes() {
        return providerTypes;
    }

    public void setProviderTypes(Collection<ProviderType> providerTypes) {
        this.providerTypes = providerTypes;
    }

    public Collection<MenuItem> getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(Collection<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public Collection<Currency> getCurrencies() {
        return currencies;
    }

    public void setCurrencies(Collection<Currency> currencies) {
        this.currencies = currencies;
    }

    public Collection<LoginType> getLoginTypes() {
        return loginTypes;
    }

    public void setLoginTypes(Collection<LoginType> loginTypes) {
        this.loginTypes = loginTypes;
    }

    public Collection<MessageType> getMessageTypes() {
        return messageTypes;
    }

    public void setMessageTypes(Collection<MessageType> messageTypes) {
        this.messageTypes = messageTypes;
    }
}

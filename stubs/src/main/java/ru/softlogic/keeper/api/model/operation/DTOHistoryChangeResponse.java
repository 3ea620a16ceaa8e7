// Stand-in for the SmartKeeper API DTO DTOHistoryChangeResponse (ru.softlogic.keeper.api.model.operation).
package ru.softlogic.keeper.api.model.operation;

import ru.softlogic.keeper.api.model.DTOResponse;

public class DTOHistoryChangeResponse extends DTOResponse {
}

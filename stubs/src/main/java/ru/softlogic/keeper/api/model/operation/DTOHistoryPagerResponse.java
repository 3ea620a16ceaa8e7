// Stand-in for the SmartKeeper API DTO DTOHistoryPagerResponse (ru.softlogic.keeper.api.model.operation).
package ru.softlogic.keeper.api.model.operation;

import ru.softlogic.keeper.api.model.DTOResponse;

public class DTOHistoryPagerResponse extends DTOResponse {
}

// Stand-in for the SmartKeeper API DTO DTORecoveryResponse (ru.softlogic.keeper.api.model.client).
package ru.softlogic.keeper.api.model.client;

import ru.softlogic.keeper.api.model.DTOResponse;

public class DTORecoveryResponse extends DTOResponse {
}

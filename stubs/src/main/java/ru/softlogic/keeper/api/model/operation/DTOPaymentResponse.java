// Stand-in for the SmartKeeper API DTO DTOPaymentResponse (ru.softlogic.keeper.api.model.operation).
package ru.softlogic.keeper.api.model.operation;

import ru.softlogic.keeper.api.model.DTOResponse;

public class DTOPaymentResponse extends DTOResponse {
}

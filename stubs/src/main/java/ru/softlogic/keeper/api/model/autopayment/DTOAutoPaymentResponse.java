// Stand-in for the SmartKeeper API DTO DTOAutoPaymentResponse (ru.softlogic.keeper.api.model.autopayment).
package ru.softlogic.keeper.api.model.autopayment;

import ru.softlogic.keeper.api.model.DTOResponse;

public class DTOAutoPaymentResponse extends DTOResponse {
}

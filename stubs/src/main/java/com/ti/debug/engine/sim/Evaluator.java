/*
 * Part of the debug server stand-in: evaluates expressions of decimal and 0x numbers, register names, symbols
 * (their address), unary minus, + - * and parentheses, in 64-bit arithmetic.
 */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.IExpressionEvaluator;
import com.ti.debug.engine.ILValue;
import com.ti.debug.engine.IRegister;
import com.ti.debug.engine.ITargetLocation;
import com.ti.debug.engine.IValue;
import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.types.IObjectEventListener;

public class Evaluator implements IExpressionEvaluator {
    private final Core fCore;

    Evaluator(Core core) {
        fCore = core;
    }

    @Override
    public void requestEvaluation(String expression, IObjectEventListener<IExpressionEvaluationData> listener,
            boolean synchronous) {
        Runnable r = () -> listener.onEvent(evaluate(expression));
        if (synchronous)
            r.run();
        else
            fCore.fApp.request(r);
    }

    /** The result of one evaluation. */
    static class Result implements IExpressionEvaluationData, ILValue {
        final String fError;
        final DspValue fValue;
        final ITargetLocation fLocation;

        Result(String error, DspValue value, ITargetLocation location) {
            fError = error;
            fValue = value;
            fLocation = location;
        }

        public String getErrorMessage() {
            return fError;
        }

        public IDspValue getTargetData() {
            return fValue;
        }

        public ILValue getLValue() {
            return fValue == null ? null : this;
        }

        public IValue getValue() {
            return fValue;
        }

        public ITargetLocation getLocation() {
            return fLocation;
        }
    }

    Result evaluate(String expression) {
        if (!fCore.isAlive())
            return new Result(Application.NOT_CONFIGURED, null, null);
        try {
            Parser p = new Parser(expression);
            long v = p.expr();
            p.skip();
            if (p.pos < p.s.length())
                throw new IllegalArgumentException("Unexpected '" + p.s.substring(p.pos) + "' in " + expression);
            String name = expression.trim();
            ITargetLocation at = fCore.getRegister(name) == null ? fCore.fSymbols.getSymbol(name) : null;
            return new Result("", new DspValue(IDspValue.Type.LONGLONG, v), at);
        } catch (IllegalArgumentException e) {
            return new Result(e.getMessage(), null, null);
        }
    }

    private class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
                pos++;
        }

        boolean at(char c) {
            skip();
            return pos < s.length() && s.charAt(pos) == c;
        }

        long expr() {
            long v = term();
            while (at('+') || at('-'))
                v = s.charAt(pos++) == '+' ? v + term() : v - term();
            return v;
        }

        long term() {
            long v = unary();
            // Only + - * and unary minus are parsed, while the debug server's evaluator takes C
            // expressions with operators such as / % & | << and comparisons; here such an operator
            // stops the parse, so "a/2" yields the error "Unexpected '/2' in a/2".
            while (at('*')) {
                pos++;
                v *= unary();
            }
            return v;
        }

        long unary() {
            if (at('-')) {
                pos++;
                return -unary();
            }
            return primary();
        }

        long primary() {
            skip();
            if (pos >= s.length())
                throw new IllegalArgumentException(s.trim().isEmpty() ? "Empty expression" : "Unexpected end of " + s);
            if (at('(')) {
                pos++;
                long v = expr();
                if (!at(')'))
                    throw new IllegalArgumentException("Missing ')' in " + s);
                pos++;
                return v;
            }
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_'))
                pos++;
            String token = s.substring(start, pos);
            if (token.isEmpty())
                throw new IllegalArgumentException("Unexpected '" + s.charAt(pos) + "' in " + s);
            if (Character.isDigit(token.charAt(0))) {
                try {
                    return token.toLowerCase().startsWith("0x") ? Long.parseUnsignedLong(token.substring(2), 16)
                            : Long.parseLong(token);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid number '" + token + "'");
                }
            }
            IRegister reg = fCore.getRegister(token);
            if (reg != null)
                return fCore.getRegisterValue(reg);
            ITargetLocation sym = fCore.fSymbols.getSymbol(token);
            if (sym == null)
                throw new IllegalArgumentException("Identifier not found: " + token);
            return sym.getAddress();
        }
    }
}

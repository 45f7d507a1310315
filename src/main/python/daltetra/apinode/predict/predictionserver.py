"""Serves one prediction endpoint: a custom predictor class of a code file, or a standard model.pkl."""
import os
import pickle
import random
import time

from daltetra.apinode.predict import kernel_link

state = {}


def start(request):
    if request.get("className"):
        namespace = kernel_link.load_code_file(request["codeFile"], "dku_api_predictor")
        state["predictor"] = namespace[request["className"]]()
    else:
        with open(os.path.join(request["modelFolder"], "model.pkl"), "rb") as f:
            state["predictor"] = pickle.load(f)
    state["type"] = request["type"]


def to_number(v):
    try:
        return float(v) if isinstance(v, str) else v
    except ValueError:
        return v


def scores(predictor, records, classes):
    """The explained value of each row: the prediction, or the proba of the class predicted for the full row."""
    if classes is None:
        return [float(p) for p in predictor.predict(records)]
    return [probas[c] for probas, c in zip(predictor.predict_proba(records), classes)]


def explain(predictor, records, query, classes):
    features = list(records)
    n = len(next(iter(records.values()), []))
    contrib = {f: [0.0] * n for f in features}

    def score_with(kept):
        return scores(predictor, {f: v if f in kept else [None] * n for f, v in records.items()}, classes)

    if query["method"] == "ICE":
        full = score_with(features)
        for f in features:
            contrib[f] = [a - b for a, b in zip(full, score_with(set(features) - {f}))]
    else:
        steps = query["nMonteCarloSteps"]
        empty = score_with(())
        for _ in range(steps):
            kept, before = set(), empty
            for f in random.sample(features, len(features)):
                kept.add(f)
                after = score_with(kept)
                contrib[f] = [c + (a - b) / steps for c, a, b in zip(contrib[f], after, before)]
                before = after
    return [dict(sorted(((f, contrib[f][i]) for f in features), key=lambda fc: -abs(fc[1]))[:query["nExplanations"]])
            for i in range(n)]


def item_of(pred, probas):
    kind = state["type"]
    if kind == "STD_CLUSTERING":
        return "clustering", {"cluster": str(pred)}
    if kind == "STD_CAUSAL_PREDICTION":
        return "causalPrediction", {"prediction": pred}
    if probas is not None:
        return "classification", {"prediction": str(pred), "probas": probas}
    if isinstance(pred, (int, float)) and not isinstance(pred, bool):
        return "regression", {"prediction": pred}
    if isinstance(pred, str):
        return "classification", {"prediction": pred}
    return {dict: "arbitraryObject", list: "arbitraryArray"}.get(type(pred), "arbitraryPrimitive"), {"prediction": pred}


def us_since(t):
    return int((time.time() - t) * 1e6)


def handle(request):
    predictor = state["predictor"]
    records = {col: [to_number(v) for v in values] for col, values in request["records"].items()}
    before = time.time()
    if request.get("forecast"):
        return {"timeseriesForecasting": list(predictor.forecast(records)), "execTimeUS": us_since(before)}
    preds = list(predictor.predict(records))
    probas = list(predictor.predict_proba(records)) if hasattr(predictor, "predict_proba") else [None] * len(preds)
    reply = {"execTimeUS": us_since(before)}
    items = [item_of(pred, p) for pred, p in zip(preds, probas)]
    classes = preds if probas and probas[0] is not None else None
    query = request.get("explanations") or {}
    if query.get("enabled") and items and (items[0][0] == "regression" or items[0][0] == "classification" and classes):
        before = time.time()
        for (kind, item), explanations in zip(items, explain(predictor, records, query, classes)):
            item["explanations"] = explanations
        reply["explanationsTimeUS"] = us_since(before)
    for kind, item in items:
        reply.setdefault(kind, []).append(item)
    return reply


if __name__ == "__main__":
    kernel_link.serve(start, handle)

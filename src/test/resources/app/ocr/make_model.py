# Writes the tiny OCR model in model/ that TrocrEngineTest loads (Debian's python3-onnx):
#   /usr/bin/python3 make_model.py
# The encoder averages each colour plane of the image into a [1, 3, 1] state. The decoder looks
# each input id up in a table of log-probabilities and multiplies the row by minus the state's
# mean, so an opaque black image (-1 after preprocessing) reads the table as it is: from the start
# token 2 it picks 4, then 5, then the end token 2, each at probability 0.9.
import math, os
from onnx import TensorProto, helper, save

vocab = 8
table = [[math.log(0.1 / (vocab - 1))] * vocab for _ in range(vocab)]
for row in range(vocab):
    table[row][{2: 4, 4: 5}.get(row, 2)] = math.log(0.9)

def write(name, nodes, inputs, output, inits):
    graph = helper.make_graph(nodes, name, inputs, [output], inits)
    save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)]),
         os.path.join(os.path.dirname(os.path.abspath(__file__)), "model", name))

write("encoder_model_quantized.onnx", [
    helper.make_node("Reshape", ["pixel_values", "shape"], ["planes"]),
    helper.make_node("ReduceMean", ["planes"], ["last_hidden_state"], axes=[2], keepdims=1),
], [helper.make_tensor_value_info("pixel_values", TensorProto.FLOAT, [1, 3, 384, 384])],
    helper.make_tensor_value_info("last_hidden_state", TensorProto.FLOAT, [1, 3, 1]),
    [helper.make_tensor("shape", TensorProto.INT64, [3], [1, 3, -1])])

write("decoder_model_quantized.onnx", [
    helper.make_node("Gather", ["table", "input_ids"], ["rows"]),
    helper.make_node("ReduceMean", ["encoder_hidden_states"], ["mean"], axes=[1, 2], keepdims=1),
    helper.make_node("Neg", ["mean"], ["sign"]),
    helper.make_node("Mul", ["rows", "sign"], ["logits"]),
], [helper.make_tensor_value_info("input_ids", TensorProto.INT64, [1, "length"]),
    helper.make_tensor_value_info("encoder_hidden_states", TensorProto.FLOAT, [1, 3, 1])],
    helper.make_tensor_value_info("logits", TensorProto.FLOAT, [1, "length", vocab]),
    [helper.make_tensor("table", TensorProto.FLOAT, [vocab, vocab], sum(table, []))])
